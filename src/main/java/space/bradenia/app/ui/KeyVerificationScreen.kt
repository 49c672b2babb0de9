/*
 * Displays the safety number for the signed-in user and one peer, and lets the user record or
 * clear a verification of it. The number is computed once per peer in a LaunchedEffect through
 * ChatRepository.safetyNumber and then checked against VerifiedSafetyStore. Three pieces of local
 * state (number, loaded and verified) decide whether the screen shows a loading line, a
 * missing-key message, or the number with its verify button.
 */
package space.bradenia.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import space.bradenia.app.BradeniaApplication
import space.bradenia.app.data.ChatRepository
import space.bradenia.app.data.SessionManager
import space.bradenia.app.data.VerifiedSafetyStore

/**
 * Shows the safety number of my and the peer's identity keys. Both people compare it
 * (in person or on a call); marking it verified ties the mark to this number, so a changed
 * key shows as unverified again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KeyVerificationScreen(peerUsername: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as BradeniaApplication
    var number by remember { mutableStateOf<String?>(null) }
    var loaded by remember { mutableStateOf(false) }
    var verified by remember { mutableStateOf(false) }

    // The effect is keyed on peerUsername, so showing the screen for a different peer recomputes
    // both the number and the verified flag.
    LaunchedEffect(peerUsername) {
        val me = SessionManager.getUsername(context)
        // Without a signed-in username, or when safetyNumber throws, number stays null. Both cases
        // then show the same no-published-key message.
        number = if (me == null) null else try {
            ChatRepository(context, app.database).safetyNumber(me, peerUsername, SessionManager.getToken(context))
        } catch (_: Exception) { null }
        // isStillValid is given the number just computed, so a mark saved for a different number
        // reads as unverified. The == true turns a null number into false.
        verified = number?.let { VerifiedSafetyStore.isStillValid(context, peerUsername, it) } == true
        // Loaded is set last, so the loading line stays until number and verified are both
        // settled. Without this flag, a null number could not be told apart from one that is still
        // loading.
        loaded = true
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Safety number") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(24.dp)) {
            // Copying the delegated state into a local lets the compiler smart-cast it to non-null
            // in the else branch.
            val n = number
            when {
                !loaded -> Text("Loading…")
                n == null -> Text("@$peerUsername has no published key yet.")
                else -> {
                    Text("Compare this number with @$peerUsername's screen.", style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(16.dp))
                    Text(n, style = MaterialTheme.typography.titleLarge, fontFamily = FontFamily.Monospace)
                    Spacer(Modifier.height(24.dp))
                    Text(if (verified) "Verified" else "Not verified", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(12.dp))
                    if (verified) {
                        // After the store changes, the local flag is set directly rather than read
                        // back from the store, so the label and button flip at once.
                        OutlinedButton(onClick = {
                            VerifiedSafetyStore.clear(context, peerUsername)
                            verified = false
                        }) { Text("Clear verification") }
                    } else {
                        // Stores exactly the number on screen, which is the value later
                        // isStillValid checks compare against.
                        Button(onClick = {
                            VerifiedSafetyStore.markVerified(context, peerUsername, n)
                            verified = true
                        }) { Text("Mark as verified") }
                    }
                }
            }
        }
    }
}
