/*
 * Lays out a multi-step signup form and passes every piece of hoisted state on to the content for
 * each step. The caller owns all the MutableState holders. This code only reads step to choose
 * what to show, then hands the same holders down, so edits made in one step survive a step change.
 * Writing a new value into step drives the transition between steps.
 */
package space.bradenia.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
fun SignupForm(
    step: MutableState<Int>,
    fieldColors: TextFieldColors,
    name: MutableState<String>,
    email: MutableState<String>,
    errorText: MutableState<String?>,
    scope: CoroutineScope,
    onSignedUp: (String) -> Unit,
    password: MutableState<String>,
    country: MutableState<String>,
    captchaQuestion: MutableState<String?>,
    captchaAnswer: MutableState<String>,
    loading: MutableState<Boolean>,
    captchaToken: MutableState<String>,
) {
    // Fixed 22 dp padding, with the contents stacked from the top-left edge.
    Column(
        modifier = Modifier.padding(22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each content shows the step it was composed for, so the old step leaves while the new one
        // comes in.
        AnimatedContent(targetState = step.value, label = "signup_step") { shownStep ->
            SignupStepContent(
                fieldColors = fieldColors,
                name = name,
                email = email,
                errorText = errorText,
                step = step,
                shownStep = shownStep,
                scope = scope,
                onSignedUp = onSignedUp,
                password = password,
                country = country,
                captchaQuestion = captchaQuestion,
                captchaAnswer = captchaAnswer,
                loading = loading,
                captchaToken = captchaToken,
            )
        }
    }
}
