/*
 * Sign-in entry screen that asks the server to email a one-time code. The email text, a loading
 * flag and an error text are local state. Pressing the button launches
 * AuthRepository.requestLoginOtp in the composition's coroutine scope. A success hands a
 * normalised email to onCodeSent; a failure turns the server's error code into a readable message
 * through friendlyLoginError.
 */
package space.bradenia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import space.bradenia.app.data.AuthRepository
import space.bradenia.app.data.SimpleResult
import space.bradenia.app.ui.theme.BradeniaColors

/**
 * Log in with an emailed one-time code: asks the server for a code and hands the email on to
 * [onCodeSent], which opens the code screen. [onSignup] leads to account creation.
 */
@Composable
fun LoginScreen(onCodeSent: (email: String) -> Unit, onSignup: () -> Unit) {
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }

    Surface(modifier = Modifier.fillMaxSize(), color = BradeniaColors.ChatBg) {
        Column(
            modifier = Modifier.fillMaxSize().padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Log in to Bradenia", style = MaterialTheme.typography.headlineSmall, color = BradeniaColors.TextPrimary)
            Spacer(Modifier.height(8.dp))
            Text("We'll email you a 6-digit code.", color = BradeniaColors.Muted)
            Spacer(Modifier.height(24.dp))
            // Every edit of the email clears the error left by the previous attempt.
            OutlinedTextField(
                value = email,
                onValueChange = { email = it; errorText = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Email") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            errorText?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            Spacer(Modifier.height(16.dp))
            // Loading is set before the coroutine starts, which disables the button for the rest
            // of the request. A blank or whitespace-only email also keeps it disabled.
            Button(
                onClick = {
                    loading = true
                    errorText = null
                    scope.launch {
                        // The request gets the email as typed, while onCodeSent gets it trimmed
                        // and lowercased, with surrounding spaces and capital letters removed.
                        when (val result = AuthRepository.requestLoginOtp(email)) {
                            is SimpleResult.Success -> onCodeSent(email.trim().lowercase())
                            is SimpleResult.Failure -> errorText = friendlyLoginError(result.error)
                        }
                        // Reset after both outcomes, including after onCodeSent has been called.
                        loading = false
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !loading && email.isNotBlank(),
            ) {
                if (loading) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                else Text("Send login code")
            }
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = onSignup) { Text("New here? Create an account") }
        }
    }
}

/**
 * Maps server error codes to messages, and two codes share the rate-limit text. Any other code is
 * shown raw, so "bad_email" gives "Something went wrong (bad_email).".
 */
private fun friendlyLoginError(code: String): String = when (code) {
    "account_not_found" -> "No account uses that email — create one instead."
    "too_many_attempts", "rate_limited" -> "Too many attempts — try again in a bit."
    "network_error" -> "Couldn't reach Bradenia — check your connection."
    else -> "Something went wrong ($code)."
}
