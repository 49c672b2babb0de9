/*
 * Runs group encryption key setup when the screen opens. Admins rotate the group keys and publish
 * them through the repository, while other members only send a rekey request and then wait. Three
 * state values drive the view: `running` shows the spinner, `status` is always shown as text, and
 * `failed` shows a Retry button to admins. The first attempt runs in a LaunchedEffect, and Retry
 * repeats the admin path in the remembered coroutine scope. `onDone` is called only after a
 * successful publish.
 */
package space.bradenia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import space.bradenia.app.BradeniaApplication
import space.bradenia.app.crypto.BradeniaCrypto
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.SessionManager

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupKeySetupScreen(
    groupId: String,
    isAdmin: Boolean,
    onDone: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val app = context.applicationContext as BradeniaApplication
    // remember keeps one repository across recompositions, built with the context from the first
    // composition.
    val repo = remember { GroupChatRepository(context, app.database) }
    val scope = rememberCoroutineScope()
    // Starts with a preparing message and is overwritten by progress callbacks, the waiting
    // message, or an error text.
    var status by remember { mutableStateOf("Preparing secure keys…") }
    var running by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }

    // Keyed on groupId and isAdmin, so a change in either cancels the running attempt and starts a
    // new one. A missing username or token returns before any state is touched, so the spinner and
    // the initial message stay.
    LaunchedEffect(groupId, isAdmin) {
        val username = SessionManager.getUsername(context) ?: return@LaunchedEffect
        val token = SessionManager.getToken(context) ?: return@LaunchedEffect
        running = true
        failed = false
        if (!isAdmin) {
            // Non-admins only ask for a rekey and wait for an admin to distribute keys.
            status = "Waiting for an admin to finish encryption setup…"
            // The outcome of this request is not shown, and the screen reaches the same waiting
            // state whether it succeeds or throws.
            try {
                repo.requestGroupRekey(groupId, token)
            } catch (e: Exception) {
            }
            // Clearing running hides the spinner and reveals the Back button for non-admins.
            running = false
            return@LaunchedEffect
        }
        try {
            // Only the private half of the local identity key pair is passed on, together with the
            // username and session token.
            val identity = BradeniaCrypto.ensureIdentityKeyPair()
            // A false result means publishing did not succeed without an exception, and the lambda
            // copies each progress message into status so the text updates live.
            val ok = repo.rotateAndDistributeGroupKeys(
                groupId, username, identity.private, token
            ) { status = it }
            running = false
            // running is cleared before onDone so the spinner is gone whichever way the result
            // goes.
            if (ok) onDone() else {
                failed = true
                status = "Could not publish keys — check network and try again."
            }
        } catch (e: Exception) {
            running = false
            failed = true
            // The exception's own message is shown, falling back to a generic text when it is
            // null.
            status = e.message ?: "Setup failed"
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Secure group") }, navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") }
            })
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (running) {
                CircularProgressIndicator()
                Spacer(Modifier.height(16.dp))
            }
            Text(text = status, style = MaterialTheme.typography.bodyLarge)
            // Only admins get Retry, because only the admin path sets failed.
            if (failed && isAdmin) {
                Spacer(Modifier.height(16.dp))
                Button(onClick = {
                    scope.launch {
                        running = true
                        failed = false
                        // Retry resets running and failed before checking the session, so a
                        // missing username or token leaves the spinner showing with no Retry
                        // button.
                        val username = SessionManager.getUsername(context) ?: return@launch
                        val token = SessionManager.getToken(context) ?: return@launch
                        // runCatching maps any thrown error to the same failed state that the
                        // effect's catch block produces.
                        runCatching {
                            val identity = BradeniaCrypto.ensureIdentityKeyPair()
                            val ok = repo.rotateAndDistributeGroupKeys(
                                groupId, username, identity.private, token
                            ) { status = it }
                            running = false
                            if (ok) onDone() else {
                                failed = true
                                status = "Could not publish keys — check network and try again."
                            }
                        }.onFailure {
                            running = false
                            failed = true
                            status = it.message ?: "Setup failed"
                        }
                    }
                }) { Text("Retry") }
            }
            // Appears only once a non-admin's rekey request has finished, giving them a way out
            // while they wait.
            if (!isAdmin && !running) {
                Spacer(Modifier.height(16.dp))
                TextButton(onClick = onBack) { Text("Back") }
            }
        }
    }
}
