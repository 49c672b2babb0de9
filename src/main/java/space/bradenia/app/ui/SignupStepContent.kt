package space.bradenia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import space.bradenia.app.ui.theme.BradeniaColors

/**
 * Holds no state of its own: every value comes in from the caller and every edit goes back out
 * through a callback. targetStep 0 shows the name and email step, and any other value shows the
 * password step.
 */
@Composable
internal fun AnimatedContentScope.SignupStepContent(
    targetStep: Int,
    name: String,
    onNameChange: (String) -> Unit,
    email: String,
    onEmailChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    country: String,
    onCountryChange: (String) -> Unit,
    captchaQuestion: String?,
    captchaToken: String,
    captchaAnswer: String,
    onCaptchaAnswerChange: (String) -> Unit,
    error: String?,
    onErrorChange: (String?) -> Unit,
    onStepChange: (Int) -> Unit,
    loading: Boolean,
    onLoadingChange: (Boolean) -> Unit,
    fieldColors: TextFieldColors,
    scope: CoroutineScope,
    onSignedUp: (String) -> Unit,
) {
    if (targetStep == 0) {
        // ── Step 1: Name + Email ──
        Column {
            Text(
                "Who are you?",
                color = BradeniaColors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(18.dp))
            OutlinedTextField(
                value = name, onValueChange = { onNameChange(it) },
                modifier = Modifier.fillMaxWidth(), placeholder = { Text("Name") }, singleLine = true,
                shape = RoundedCornerShape(14.dp), colors = fieldColors,
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = email, onValueChange = { onEmailChange(it) },
                modifier = Modifier.fillMaxWidth(), placeholder = { Text("Email") }, singleLine = true,
                shape = RoundedCornerShape(14.dp), colors = fieldColors,
            )
            // The same error value is shared by both steps and is cleared at the start of each
            // button press before any new message is set.
            error?.let { Spacer(Modifier.height(10.dp)); Text(it, color = BradeniaColors.danger, fontSize = 13.sp) }
            Spacer(Modifier.height(22.dp))
            // The click repeats the enabled check, so the step only advances when both name and
            // email hold non-blank text. Whitespace-only input counts as blank.
            Button(
                onClick = {
                    onErrorChange(null)
                    if (name.isNotBlank() && email.isNotBlank()) onStepChange(1)
                    else onErrorChange("Name and email are required")
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = name.isNotBlank() && email.isNotBlank(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = BradeniaColors.brand),
                elevation = ButtonDefaults.buttonElevation(0.dp),
            ) {
                Text("Continue", color = BradeniaColors.onBrand, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    } else {
        // ── Step 2: Password + Country + Captcha ──
        Column {
            Text(
                "Secure your account",
                color = BradeniaColors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(18.dp))
            OutlinedTextField(
                value = password, onValueChange = { onPasswordChange(it) },
                modifier = Modifier.fillMaxWidth(), placeholder = { Text("Password") },
                visualTransformation = PasswordVisualTransformation(), singleLine = true,
                shape = RoundedCornerShape(14.dp), colors = fieldColors,
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = country, onValueChange = { onCountryChange(it) },
                modifier = Modifier.fillMaxWidth(), placeholder = { Text("Country") }, singleLine = true,
                shape = RoundedCornerShape(14.dp), colors = fieldColors,
            )
            // The answer field appears only when a captcha question exists. The token and answer
            // are sent with the signup either way, possibly as empty strings.
            captchaQuestion?.let {
                Spacer(Modifier.height(14.dp))
                Text(it, color = BradeniaColors.textPrimary, fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = captchaAnswer, onValueChange = { onCaptchaAnswerChange(it) },
                    modifier = Modifier.fillMaxWidth(), placeholder = { Text("Answer") }, singleLine = true,
                    shape = RoundedCornerShape(14.dp), colors = fieldColors,
                )
            }
            error?.let { Spacer(Modifier.height(10.dp)); Text(it, color = BradeniaColors.danger, fontSize = 13.sp) }
            Spacer(Modifier.height(22.dp))
            // Enabled only when not loading and the password has at least 8 characters, so a
            // 7-character password keeps the button disabled.
            Button(
                onClick = {
                    onLoadingChange(true)
                    onErrorChange(null)
                    scope.launch {
                        try {
                            // Any exception thrown while the signup request runs here lands in the
                            // catch below and is shown as the error text.
                            val resp = ApiClient.call {
                                signup(
                                    name = name,
                                    email = email,
                                    password = password,
                                    country = country,
                                    captchaToken = captchaToken,
                                    captchaAnswer = captchaAnswer,
                                )
                            }
                            // Picks the first non-null of location, then handle, then the typed
                            // name, so onSignedUp always gets a non-null string.
                            onSignedUp(resp.location ?: resp.handle ?: name)
                        } catch (e: Exception) {
                            // Exceptions without a message fall back to a generic text, so the
                            // error line is never left blank after a failure.
                            onErrorChange(e.message ?: "Signup failed")
                        }
                        // Runs after both the success and the failure path, because the catch does
                        // not rethrow, so the spinner is cleared either way.
                        onLoadingChange(false)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !loading && password.length >= 8,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = BradeniaColors.brand),
                elevation = ButtonDefaults.buttonElevation(0.dp),
            ) {
                // The spinner replaces the label while loading, so the button keeps its 52dp
                // height in both states.
                if (loading) CircularProgressIndicator(color = BradeniaColors.onBrand, strokeWidth = 3.dp, modifier = Modifier.size(28.dp))
                else Text("Create account", color = BradeniaColors.onBrand, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
