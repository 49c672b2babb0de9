/*
 * Draws a two-step signup screen whose whole form state lives in remembered MutableState holders
 * created here. The holders themselves, not their values, are handed to SignupNavigationIcon and
 * SignupForm, so those composables and this one share the same state. A LaunchedEffect keyed on
 * step loads a captcha from AuthRepository each time step becomes 1. The rest is fixed layout:
 * logo, headings, a two-segment progress bar, the form card and a footer note.
 */
package space.bradenia.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import space.bradenia.app.R
import space.bradenia.app.data.AuthRepository
import space.bradenia.app.data.CaptchaResult
import space.bradenia.app.ui.theme.BradeniaColors

/**
 * The opt-in is needed because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SignupScreen(onSignedUp: (String) -> Unit, onBack: () -> Unit) {
    // This scope is tied to the composition, so coroutines launched through it (it is passed to
    // SignupForm) are cancelled once the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Only 0 and 1 are used by the code here; the progress bar highlights a segment only when step
    // equals its index.
    val step = remember { mutableStateOf(0) }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val country = remember { mutableStateOf("") }
    // Stays null until a captcha loads; captchaToken holds the token that came with the same
    // question.
    val captchaQuestion = remember { mutableStateOf<String?>(null) }
    val captchaToken = remember { mutableStateOf("") }
    val captchaAnswer = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }

    // Fetch a fresh captcha whenever the second step is shown.
    LaunchedEffect(step.value) {
        // Any change of step cancels a fetch still running from the previous key, and going back
        // to step 0 fetches nothing, so a return to step 1 replaces the old question and token
        // with new ones.
        if (step.value == 1) {
            when (val result = AuthRepository.getCaptcha()) {
                is CaptchaResult.Success -> {
                    captchaQuestion.value = result.challenge.question
                    captchaToken.value = result.challenge.captchaToken
                    // The answer is cleared so that text typed for an earlier question is not kept
                    // next to a new token.
                    captchaAnswer.value = ""
                }
                is CaptchaResult.Failure -> {
                    // On failure the question and token keep whatever they held before, which is
                    // null and empty on the first attempt.
                    errorText.value = "Couldn't load verification — try again."
                }
            }
        }
    }

    // The same light fill is used when focused and unfocused, so only the border colour shows
    // focus.
    val fieldColors =
        OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Color(0xFFF8F9FC),
            unfocusedContainerColor = Color(0xFFF8F9FC),
            focusedBorderColor = BradeniaColors.Brand,
            unfocusedBorderColor = Color(0xFFE2E6EF),
        )

    // The Scaffold padding is applied before verticalScroll so scrolled content stays clear of the
    // top bar; the horizontal padding comes after it, inside the scrolling area.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    SignupNavigationIcon(onBack = onBack, step = step, errorText = errorText)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BradeniaColors.ChatBg),
            )
        },
        containerColor = BradeniaColors.ChatBg,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp),
        ) {
            Spacer(modifier = Modifier.height(8.dp))
            // The null contentDescription marks the logo as decorative for accessibility services.
            Image(
                painter = painterResource(R.mipmap.ic_launcher),
                contentDescription = null,
                modifier = Modifier.size(48.dp),
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "Join simXmil",
                color = BradeniaColors.TextPrimary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Private by default. No phone number required.",
                color = BradeniaColors.Muted,
                fontSize = 15.sp,
            )
            Spacer(modifier = Modifier.height(20.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Example: with step 1, index 0 is drawn 12dp wide in grey and index 1 is drawn
                // 28dp wide in the brand colour; RoundedCornerShape(50) is a percentage, giving
                // rounded pill ends.
                repeat(2) { index ->
                    Box(
                        modifier = Modifier
                            .height(4.dp)
                            .width(if (index == step.value) 28.dp else 12.dp)
                            .background(
                                if (index == step.value) BradeniaColors.Brand else Color(0xFFD5DBE8),
                                RoundedCornerShape(50),
                            ),
                    )
                }
            }

            Spacer(modifier = Modifier.height(28.dp))

            // Both elevations are zero, so the card is set apart only by its 1dp border.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                color = Color.White,
                border = BorderStroke(1.dp, Color(0xFFE8ECF4)),
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
            ) {
                // The MutableState holders are passed as they are, so SignupForm can change them
                // directly, and a step change it makes restarts the captcha effect above.
                SignupForm(
                    step = step,
                    fieldColors = fieldColors,
                    name = name,
                    email = email,
                    errorText = errorText,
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

            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = "Messages are end-to-end encrypted. Optional steganography and offline tools stay on-device.",
                color = BradeniaColors.Muted,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}
