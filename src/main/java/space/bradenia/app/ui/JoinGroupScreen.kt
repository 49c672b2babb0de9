/*
 * Shows a join-a-group screen that takes a join code, either passed in or typed, and asks the
 * group chat repository to join with it. A local function, tryJoin, drives the flow. It fetches a
 * preview first and stops early when the user is already a member. Otherwise it sends the join
 * request. Both success paths request automatic key rotation for the group before calling
 * onJoined. Four remembered state values hold the input, the busy flag and the status and error
 * texts shown under the field.
 */
package space.bradenia.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import space.bradenia.app.BradeniaApplication
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.GroupKeyAutoRotator
import space.bradenia.app.data.SessionManager
import space.bradenia.app.data.SimpleResult

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JoinGroupScreen(
    initialCode: String? = null,
    onBack: () -> Unit,
    onJoined: (groupId: String) -> Unit = {},
) {
    val context = LocalContext.current
    val app = context.applicationContext as BradeniaApplication
    val repo = remember { GroupChatRepository(context, app.database) }
    val scope = rememberCoroutineScope()
    // The token is read once and kept for the life of this composition; when it is null, both
    // tryJoin and the auto-join effect do nothing.
    val token = remember { SessionManager.getToken(context) }

    // The initial value is stored as given, while later edits are trimmed in onValueChange.
    var code by remember { mutableStateOf(initialCode.orEmpty()) }
    var loading by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Returns silently for a blank code or a missing token, so no message is shown in those cases.
    fun tryJoin(joinCode: String) {
        if (token == null || joinCode.isBlank()) return
        // Old messages are cleared before the request, and the loading flag disables the button;
        // each branch of the coroutine below ends by setting it back to false.
        loading = true
        error = null
        status = null
        scope.launch {
            // A null preview is the only signal of a bad or disabled code, so both cases get one
            // combined message.
            val preview = repo.getJoinPreview(joinCode, token)
            if (preview == null) {
                error = "That code isn't valid or join is disabled."
                loading = false
                return@launch
            }
            if (preview.alreadyMember) {
                status = "You're already in that group."
                // Any exception from the rotation request is swallowed, so navigation through
                // onJoined still happens.
                try { GroupKeyAutoRotator.requestAutoRotate(context, preview.groupId) } catch (_: Exception) {}
                onJoined(preview.groupId)
                loading = false
                return@launch
            }

            val joinResult = repo.requestJoinGroup(joinCode, token)
            when (val r = joinResult.first) {
                is SimpleResult.Success -> {
                    status = "Joined! Setting up keys…"
                    // The group id from the join response wins, and the preview's id is used when
                    // the response carries none.
                    val resolvedGroupId = joinResult.second?.groupId ?: preview.groupId
                    try { GroupKeyAutoRotator.requestAutoRotate(context, resolvedGroupId) } catch (_: Exception) {}
                    onJoined(resolvedGroupId)
                }
                is SimpleResult.Failure -> {
                    // Known error strings get friendly text, and anything else is shown raw; for
                    // example, an error of "xyz" displays "Couldn't join — xyz".
                    error = when (r.error) {
                        "group_full" -> "This group is full."
                        "already_member" -> "You're already in that group."
                        "join_limit_reached" -> "You've joined the maximum number of groups."
                        else -> "Couldn't join — ${r.error}"
                    }
                }
            }
            loading = false
        }
    }

    // Auto-join when the screen is opened with a code
    LaunchedEffect(initialCode) {
        // Keyed on initialCode, so the join runs once on entry and again only if a different code
        // is passed in; the code is trimmed here because the stored value is not.
        if (!initialCode.isNullOrBlank() && token != null) {
            tryJoin(initialCode.trim())
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Join a group") },
                navigationIcon = {
                    androidx.compose.material3.IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp)) {
            UtilityDisclaimerCard("Joining with a live group code adds you immediately. Admins can regenerate or disable the code anytime.")
            Spacer(modifier = Modifier.height(16.dp))
            Text("Enter the join code or scan a group QR.")
            Spacer(modifier = Modifier.height(16.dp))
            // Trimming on every change means a pasted " ab12 " is stored as "ab12", and a typed
            // trailing space is dropped immediately.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it.trim() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Join code") },
                singleLine = true,
            )
            Spacer(modifier = Modifier.height(16.dp))
            status?.let { Text(it); Spacer(modifier = Modifier.height(12.dp)) }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error); Spacer(modifier = Modifier.height(12.dp)) }
            // Disabled while loading, so a second tap cannot start another request before the
            // first finishes.
            Button(
                onClick = { tryJoin(code) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading && code.isNotBlank(),
            ) {
                if (loading) CircularProgressIndicator(modifier = Modifier.size(18.dp)) else Text("Join group")
            }
        }
    }
}
