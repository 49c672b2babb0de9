/*
 * Builds a Compose screen that unlocks this account's existing encryption key on the device from a
 * typed passphrase, and offers two other ways out: a transfer from another device or a confirmed
 * sign-out. A few remembered state values drive it. The Unlock button launches a coroutine that
 * reads the session token and username and runs AuthRepository.unlockWithBackupPassphrase off the
 * main thread. On an UnlockResult.Success it saves the passphrase and calls onUnlocked; on a
 * Failure it shows a mapped error. Sign-out first opens a dialog and, only on confirmation, runs
 * signOutAndStartFresh, which logs out before calling onLogout.
 */
package space.bradenia.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import space.bradenia.app.data.AuthRepository
import space.bradenia.app.data.SessionManager
import space.bradenia.app.data.UnlockResult

/**
 * Asks for the backup passphrase so an account that already has an encryption key on the server
 * can be unlocked on this device. [onRestoreFromOldDevice] offers a transfer from an already
 * unlocked device instead, and signing out is offered when neither is possible.
 */
@Composable
fun UnlockKeyScreen(
    onUnlocked: () -> Unit,
    onLogout: () -> Unit,
    onRestoreFromOldDevice: () -> Unit = {},
) {
    // The same context is used for every SessionManager read and for the repository calls,
    // including inside the coroutines launched below.
    val context = LocalContext.current
    // The scope belongs to this composition, so any unlock or sign-out coroutine started from it
    // is cancelled when the screen leaves the composition.
    val scope = rememberCoroutineScope()
    // These values use remember rather than rememberSaveable, so they start over whenever the
    // composition is recreated.
    var passphrase by remember { mutableStateOf("") }
    var showPassphrase by remember { mutableStateOf(false) }
    // While loading is true, the button is disabled and shows a spinner. This keeps a second
    // unlock from starting while one is running.
    var loading by remember { mutableStateOf(false) }
    // A null value means there is no error. Any non-null value is shown under the field and also
    // turns the field's isError styling on.
    var errorText by remember { mutableStateOf<String?>(null) }
    // This flag only controls the confirmation dialog composed after the Surface.
    var confirmingLogout by remember { mutableStateOf(false) }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = "Enter your backup passphrase", style = MaterialTheme.typography.headlineSmall)
            Spacer(modifier = Modifier.height(8.dp))
            // If no username is stored, orEmpty leaves a bare "@" in the sentence instead of
            // printing "null".
            Text(
                text = "@${SessionManager.getUsername(context).orEmpty()} already has an encryption key on Bradenia's servers. " +
                    "Enter the backup passphrase you set when you created your account to unlock your old conversations on this device.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(modifier = Modifier.height(24.dp))

            // Every edit clears errorText, so a stale message and the red field outline go away as
            // soon as the user starts retyping.
            OutlinedTextField(
                value = passphrase,
                onValueChange = {
                    passphrase = it
                    errorText = null
                },
                label = { Text("Backup passphrase") },
                singleLine = true,
                visualTransformation = if (showPassphrase) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                isError = errorText != null,
                modifier = Modifier.fillMaxWidth(),
            )
            // The toggle only swaps the visual transformation. The passphrase value itself is
            // never changed.
            TextButton(onClick = { showPassphrase = !showPassphrase }) {
                Text(if (showPassphrase) "Hide passphrase" else "Show passphrase")
            }

            Spacer(modifier = Modifier.height(8.dp))
            // The message and its extra spacing are composed only while an error is set, so the
            // layout shifts down when one appears.
            if (errorText != null) {
                Text(errorText!!, color = MaterialTheme.colorScheme.error)
                Spacer(modifier = Modifier.height(12.dp))
            }

            // The button is enabled only when nothing is loading and the field is non-empty; an
            // empty field keeps it disabled. The click sets loading before launching, so the
            // button disables on the next recomposition.
            Button(
                enabled = !loading && passphrase.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    loading = true
                    errorText = null
                    scope.launch {
                        val token = SessionManager.getToken(context)
                        val username = SessionManager.getUsername(context)
                        // A missing token or username stops the unlock here, because the token
                        // fetches the backup and the username keys the saved passphrase.
                        if (token == null || username == null) {
                            // This uses the same wording that friendlyUnlockError gives for the
                            // session-related codes, so both paths look the same to the user.
                            errorText = "Your session expired — please log in again."
                            loading = false
                            return@launch
                        }

                        // Fetching the backup, key derivation and decryption run on the IO
                        // dispatcher so that a slow passphrase hash doesn't block the UI thread.
                        // The passphrase goes as typed, with nothing trimmed or normalised.
                        // Changing that would stop existing passphrases from matching.
                        val result = withContext(Dispatchers.IO) {
                            // The passphrase is captured as it is at this moment. Edits made while
                            // the call runs don't affect this attempt.
                            AuthRepository.unlockWithBackupPassphrase(context, passphrase)
                        }

                        // The passphrase is stored only after the unlock succeeds and before
                        // onUnlocked runs. A wrong passphrase is therefore never saved. loading is
                        // cleared first because onUnlocked may take this screen away.
                        when (result) {
                            is UnlockResult.Success -> {
                                // The passphrase is saved under the username read before the
                                // unlock, not under one looked up again afterwards.
                                SessionManager.saveBackupPassphrase(context, username, passphrase)
                                loading = false
                                onUnlocked()
                            }
                            is UnlockResult.Failure -> {
                                loading = false
                                // For example, "wrong_passphrase" becomes "That passphrase doesn't
                                // match — try again.", while an unlisted code such as "timeout"
                                // becomes "Something went wrong (timeout). Check your connection
                                // and try again."
                                errorText = friendlyUnlockError(result.error)
                            }
                        }
                    }
                },
            ) {
                // The 20dp spinner takes the place of the label inside the button, so the button
                // keeps its place in the layout while loading.
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                } else {
                    Text("Unlock")
                }
            }

            Spacer(modifier = Modifier.height(24.dp))
            HorizontalDivider()
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "Have your old phone nearby? You can pull your chats over directly instead of typing a passphrase.",
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The callback defaults to an empty lambda, so this button does nothing unless the
            // caller supplies a handler.
            OutlinedButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = onRestoreFromOldDevice,
            ) { Text("Restore from old device") }

            Spacer(modifier = Modifier.height(20.dp))
            Text(
                text = "Lost your backup passphrase AND don't have the old device? There's no way to recover old messages then — " +
                    "you can still sign out and start fresh, but past conversations on this account will stay locked.",
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // This only opens the confirmation dialog; nothing is signed out at this step.
            TextButton(onClick = { confirmingLogout = true }) { Text("Sign out instead") }
        }
    }

    // The dialog is composed outside the Surface and is drawn over the screen for as long as the
    // flag stays true.
    if (confirmingLogout) {
        // Confirming clears the flag before launching, so the dialog closes at once while logout
        // runs. The work runs in a coroutine because signOutAndStartFresh is a suspend function.
        AlertDialog(
            onDismissRequest = { confirmingLogout = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmingLogout = false
                        scope.launch { signOutAndStartFresh(context, onLogout) }
                    },
                ) { Text("Sign out anyway") }
            },
            dismissButton = { TextButton(onClick = { confirmingLogout = false }) { Text("Cancel") } },
            title = { Text("Sign out without unlocking?") },
            text = {
                Text(
                    "You'll be signed out of @${SessionManager.getUsername(context).orEmpty()} on this device. " +
                        "You can sign back in later and try again if you find your backup passphrase."
                )
            },
        )
    }
}

/**
 * Signs out with the full local wipe of [AuthRepository.logout], then hands over to [onLogout].
 */
private suspend fun signOutAndStartFresh(context: Context, onLogout: () -> Unit) {
    // Logout finishes before onLogout is called. If logout throws, the exception propagates out of
    // the coroutine and onLogout is never reached.
    AuthRepository.logout(context)
    // onLogout runs on the coroutine that called this function, after the logout has returned.
    onLogout()
}

/**
 * Turns an error code (an [UnlockResult.Failure] error) into user-facing text. Codes that aren't listed are
 * shown as they are inside the generic message. An empty message shows as "()".
 */
private fun friendlyUnlockError(code: String): String = when (code) {
    "not_logged_in", "auth_invalid", "session_superseded" -> "Your session expired — please log in again."
    "no_backup" -> "No backup key found for this account — it may have been created before backups existed. " +
        "Sign out and you'll start fresh on this device."
    "wrong_passphrase" -> "That passphrase doesn't match — try again."
    else -> "Something went wrong ($code). Check your connection and try again."
}
