/*
 * Sends the signup fields to AuthRepository and reports the outcome through the passed-in state
 * and callback.
 */
package space.bradenia.app.ui

import androidx.compose.runtime.MutableState
import space.bradenia.app.data.AuthRepository
import space.bradenia.app.data.SimpleResult

suspend fun requestSignup(
    onSignedUp: (String) -> Unit,
    name: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    country: MutableState<String>,
    captchaToken: MutableState<String>,
    captchaAnswer: MutableState<String>,
    errorText: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // Every text field is trimmed except the password and the captcha token, which are sent as
    // they are.
    val result = AuthRepository.signupRequestCode(
        name = name.value.trim(),
        email = email.value.trim(),
        password = password.value,
        country = country.value.trim(),
        captchaToken = captchaToken.value,
        captchaAnswer = captchaAnswer.value.trim(),
    )
    when (result) {
        is SimpleResult.Success -> onSignedUp(email.value.trim())
        is SimpleResult.Failure -> errorText.value = result.error
    }
    // Runs after either branch, so the loading flag clears on success and on failure; on success
    // it clears only after onSignedUp returns.
    loading.value = false
}
