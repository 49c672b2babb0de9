/*
 * Renders one of two signup form steps and edits only the caller's state holders, so the screen
 * that owns them decides which step shows and what happens after signup. The first step takes a
 * name and an email, and its Continue button sets step to 1 once both are non-blank. The second
 * step takes a password, a country and, when a question is present, a captcha answer. Its submit
 * button sets loading, clears errorText and launches requestSignup on the caller's coroutine
 * scope, passing the same holders along. Both steps share errorText, and loading gates the submit
 * button.
 */
package space.bradenia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import space.bradenia.app.ui.theme.BradeniaColors

/**
 * Holds no state of its own: every value is a state holder owned by the caller, so edits land in
 * the caller's state. shownStep 0 shows the name and email step, and any other value shows the
 * password step; step is the state the buttons move.
 */
@Composable
internal fun AnimatedContentScope.SignupStepContent(
    fieldColors: TextFieldColors,
    name: MutableState<String>,
    email: MutableState<String>,
    errorText: MutableState<String?>,
    step: MutableState<Int>,
    shownStep: Int,
    scope: CoroutineScope,
    onSignedUp: (String) -> Unit,
    password: MutableState<String>,
    country: MutableState<String>,
    captchaQuestion: MutableState<String?>,
    captchaAnswer: MutableState<String>,
    loading: MutableState<Boolean>,
    captchaToken: MutableState<String>,
) {
    // The branch reads the shownStep parameter, not step.value, so the step drawn is whatever
    // value the caller passes in. Any non-zero value, such as the 1 that Continue sets, falls
    // through to the password branch.
    if (shownStep == 0) {
        // ── Step 1: Name + Email ──
        Column {
            Text(
                "Who are you?",
                color = BradeniaColors.TextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(18.dp))
            // Each keystroke is written untrimmed into the caller's state. The Continue button's
            // enabled check reads that state again on the next recomposition.
            OutlinedTextField(
                value = name.value, onValueChange = { name.value = it },
                modifier = Modifier.fillMaxWidth(), placeholder = { Text("Name") }, singleLine = true,
                shape = RoundedCornerShape(14.dp), colors = fieldColors,
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = email.value, onValueChange = { email.value = it },
                modifier = Modifier.fillMaxWidth(), placeholder = { Text("Email") }, singleLine = true,
                shape = RoundedCornerShape(14.dp), colors = fieldColors,
            )
            // errorText is shared by both steps, so a message set on one step still shows on the
            // other until a button clears it. The spacer sits inside the let, so no gap is left
            // when there is no message.
            errorText.value?.let { Spacer(Modifier.height(10.dp)); Text(it, color = BradeniaColors.Danger, fontSize = 13.sp) }
            Spacer(Modifier.height(22.dp))
            // isNotBlank treats whitespace-only input as empty, so a name of "   " keeps the
            // button disabled. Setting step.value changes the caller's state, and that change is
            // what moves the form to the next step.
            Button(
                onClick = {
                    errorText.value = null
                    if (name.value.isNotBlank() && email.value.isNotBlank()) step.value = 1
                    else errorText.value = "Name and email are required"
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = name.value.isNotBlank() && email.value.isNotBlank(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = BradeniaColors.Brand),
                elevation = ButtonDefaults.buttonElevation(0.dp),
            ) {
                Text("Continue", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    } else {
        // ── Step 2: Password + Country + Captcha ──
        Column {
            Text(
                "Secure your account",
                color = BradeniaColors.TextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(18.dp))
            // PasswordVisualTransformation masks the characters only on screen. password.value
            // still holds the typed text, and that text is what requestSignup receives.
            OutlinedTextField(
                value = password.value, onValueChange = { password.value = it },
                modifier = Modifier.fillMaxWidth(), placeholder = { Text("Password") },
                visualTransformation = PasswordVisualTransformation(), singleLine = true,
                shape = RoundedCornerShape(14.dp), colors = fieldColors,
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = country.value, onValueChange = { country.value = it },
                modifier = Modifier.fillMaxWidth(), placeholder = { Text("Country") }, singleLine = true,
                shape = RoundedCornerShape(14.dp), colors = fieldColors,
            )
            // The question and the answer field appear only while captchaQuestion is non-null.
            // captchaAnswer is passed to requestSignup whether or not the field is visible.
            captchaQuestion.value?.let {
                Spacer(Modifier.height(14.dp))
                Text(it, color = BradeniaColors.TextPrimary, fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = captchaAnswer.value, onValueChange = { captchaAnswer.value = it },
                    modifier = Modifier.fillMaxWidth(), placeholder = { Text("Answer") }, singleLine = true,
                    shape = RoundedCornerShape(14.dp), colors = fieldColors,
                )
            }
            errorText.value?.let { Spacer(Modifier.height(10.dp)); Text(it, color = BradeniaColors.Danger, fontSize = 13.sp) }
            Spacer(Modifier.height(22.dp))
            // loading is set to true before the coroutine launches, so the next recomposition
            // disables the button, and further taps cannot start a second request. The button is
            // enabled only at eight or more password characters: a 7-character password keeps it
            // disabled, while 8 enables it. Country and captcha answer are not checked before
            // submitting.
            Button(
                onClick = {
                    loading.value = true
                    errorText.value = null
                    scope.launch {
                        try {
                            // Any exception thrown while the signup request runs here lands in the
                            // catch below and is shown as the error text. The request passes the
                            // trimmed email on to onSignedUp, which the code screen needs.
                            requestSignup(
                                onSignedUp = onSignedUp,
                                name = name,
                                email = email,
                                password = password,
                                country = country,
                                captchaToken = captchaToken,
                                captchaAnswer = captchaAnswer,
                                errorText = errorText,
                                loading = loading,
                            )
                        } catch (e: Exception) {
                            // Exceptions without a message fall back to the fixed text, so the
                            // error slot is never set back to null by a failure.
                            errorText.value = e.message ?: "Signup failed"
                            // requestSignup clears the spinner only when it returns, so the
                            // failure path clears it here.
                            loading.value = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !loading.value && password.value.length >= 8,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = BradeniaColors.Brand),
                elevation = ButtonDefaults.buttonElevation(0.dp),
            ) {
                // The button content reads loading.value, so it recomposes each time the request
                // starts or ends.
                SignupButtonContent(loading.value)
            }
        }
    }
}
