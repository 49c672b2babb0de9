/*
 * Takes a username, a backup passphrase and a discoverability switch, and submits them in one call
 * to AuthRepository.createUsername on the IO dispatcher. While the call runs, loading disables the
 * button and shows a spinner. The result, or any exception, ends in either onCreated or a readable
 * error from friendlyUsernameError. Editing either field clears the current error, so it goes away
 * as soon as the input changes.
 */
package space.bradenia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import space.bradenia.app.data.AuthRepository
import space.bradenia.app.data.UsernameResult
import space.bradenia.app.ui.theme.BradeniaColors

/**
 * Chooses the username of a freshly verified account and sets the backup passphrase that wraps
 * the encryption key kept on the server. [onCreated] runs once the server has accepted both.
 */
@Composable
fun CreateUsernameScreen(onCreated: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var passphrase by remember { mutableStateOf("") }
    // Starts switched on, and the switch's value is sent as is with the username.
    var discoverable by remember { mutableStateOf(true) }
    var loading by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }

    Surface(modifier = Modifier.fillMaxSize(), color = BradeniaColors.ChatBg) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(28.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text("Choose your username", style = MaterialTheme.typography.headlineSmall, color = BradeniaColors.TextPrimary)
            Spacer(Modifier.height(8.dp))
            Text("Others find and message you by this name.", color = BradeniaColors.Muted)
            Spacer(Modifier.height(20.dp))
            // The username is trimmed only when submitted; the field keeps exactly what was typed.
            OutlinedTextField(
                value = username,
                onValueChange = { username = it; errorText = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Username") },
                singleLine = true,
            )
            Spacer(Modifier.height(12.dp))
            // The passphrase is masked and, unlike the username, sent untrimmed, so spaces at
            // either end become part of it.
            OutlinedTextField(
                value = passphrase,
                onValueChange = { passphrase = it; errorText = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Backup passphrase") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "You'll need this passphrase to read your chats on a new phone. It can't be recovered.",
                color = BradeniaColors.Muted,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Let people find me", modifier = Modifier.weight(1f))
                Switch(checked = discoverable, onCheckedChange = { discoverable = it })
            }
            errorText?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            Spacer(Modifier.height(16.dp))
            // Tapping sets loading and clears the error before the coroutine starts, so the button
            // turns disabled and shows the spinner while the request runs.
            Button(
                onClick = {
                    loading = true
                    errorText = null
                    scope.launch {
                        // Key generation and the passphrase hash run off the main thread.
                        val result = try {
                            withContext(Dispatchers.IO) {
                                AuthRepository.createUsername(context, username.trim(), discoverable, passphrase)
                            }
                        } catch (e: Exception) {
                            // Any exception becomes a Failure with its message, or "unknown_error"
                            // when it has none, and is shown through friendlyUsernameError like a
                            // server code. A message "timeout" would read "Something went wrong
                            // (timeout)."
                            UsernameResult.Failure(e.message ?: "unknown_error")
                        }
                        // loading is cleared before either outcome is handled, so the button comes
                        // back whether the call succeeded or failed.
                        loading = false
                        when (result) {
                            is UsernameResult.Success -> onCreated()
                            is UsernameResult.Failure -> errorText = friendlyUsernameError(result.error)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !loading && username.isNotBlank() && passphrase.isNotEmpty(),
            ) {
                if (loading) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                else Text("Continue")
            }
        }
    }
}

/**
 * Maps the error codes this screen expects to short sentences. "not_logged_in" and "auth_invalid"
 * both point to logging in again. Any other code is shown inside the generic message, e.g.
 * "rate_limited" gives "Something went wrong (rate_limited)."
 */
private fun friendlyUsernameError(code: String): String = when (code) {
    "username_taken" -> "That username is taken — try another."
    "invalid_username" -> "Use 3–20 letters, digits or underscores."
    "not_logged_in", "auth_invalid" -> "Your session expired — please log in again."
    else -> "Something went wrong ($code)."
}
