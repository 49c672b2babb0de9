/*
 * Collects a group name and description and asks GroupChatRepository to create the group. Tapping
 * the button sets busy, which disables it and shows a spinner until the request ends, so one
 * request runs at a time. A failure, whether reported or thrown, becomes a message above the
 * button. A success puts a summary of the new group at the head of ChatListCache and only then
 * calls onCreated with its id.
 */
package space.bradenia.app.ui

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
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import space.bradenia.app.BradeniaApplication
import space.bradenia.app.data.ChatListCache
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.GroupSummary
import space.bradenia.app.data.SessionManager
import space.bradenia.app.data.SimpleResult

/**
 * Creates a group with me as its admin; onCreated gets the new group id (key setup comes next).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateGroupScreen(
    onBack: () -> Unit,
    onCreated: (groupId: String) -> Unit,
) {
    val context = LocalContext.current
    val app = context.applicationContext as BradeniaApplication
    // Remembered once for the screen. The token below is likewise read at first composition and
    // not again.
    val repo = remember { GroupChatRepository(context, app.database) }
    val scope = rememberCoroutineScope()
    val token = remember { SessionManager.getToken(context) }

    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("New group") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp)) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Group name") },
                singleLine = true,
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Description") },
            )
            Spacer(Modifier.height(16.dp))
            error?.let { Text(it, color = MaterialTheme.colorScheme.error); Spacer(Modifier.height(12.dp)) }
            Button(
                onClick = {
                    val t = token ?: return@Button
                    busy = true
                    error = null
                    scope.launch {
                        // createGroup yields a result paired with the created group or null. A
                        // thrown exception is turned into the same pair shape: a Failure carrying
                        // its message (or "network_error") with no group. That way both paths go
                        // through the single check below.
                        val (res, created) = try {
                            repo.createGroup(name.trim(), description.trim(), t)
                        } catch (e: Exception) {
                            SimpleResult.Failure(e.message ?: "network_error") to null
                        }
                        busy = false
                        // Only a missing group counts as failure, and its code picks the message.
                        // "group_limit_reached" gives the plan text; any other code, or a result
                        // that is not a Failure, gives the generic text.
                        if (created == null) {
                            error = when ((res as? SimpleResult.Failure)?.error) {
                                "group_limit_reached" -> "Your plan lets you create 1 group. See Plans to create more."
                                else -> "Couldn't create the group."
                            }
                        } else {
                            // Uses the trimmed name and description as they read when the request
                            // finished. Because this runs before onCreated, the chat list cache
                            // already holds the new group when onCreated moves on.
                            ChatListCache.prependGroup(
                                GroupSummary(created.groupId, name.trim(), description.trim(), "admin", 1, null),
                                context
                            )
                            onCreated(created.groupId)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && name.isNotBlank(),
            ) {
                if (busy) CircularProgressIndicator(Modifier.size(18.dp)) else Text("Create group")
            }
        }
    }
}
