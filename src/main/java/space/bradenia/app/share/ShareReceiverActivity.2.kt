package space.bradenia.app.share

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import space.bradenia.app.BradeniaApplication
import space.bradenia.app.data.ChatListCache
import space.bradenia.app.data.ChatRepository
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.SessionManager

/**
 * Picker for sharing into chats and groups. onSend gets the chosen targets as (id, isGroup) pairs
 * plus two callbacks: the first reports progress as (sent, total) and the second reports the final
 * count.
 */
@Composable
private fun SharePickerScreen(
    previewLabel: String,
    isImage: Boolean,
    onSend: (List<Pair<String, Boolean>>, (Int, Int) -> Unit, (Int, Int) -> Unit) -> Unit,
    onCancel: () -> Unit
) {
    val context = LocalContext.current
    val app = context.applicationContext as BradeniaApplication

    var tab by remember { mutableIntStateOf(0) }
    var query by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf(setOf<String>()) }
    var selectedGroups by remember { mutableStateOf(setOf<String>()) }
    var chats by remember { mutableStateOf(ChatListCache.chats) }
    var groups by remember { mutableStateOf(ChatListCache.groups) }
    // The spinner only shows when both cached lists are empty. If either cache has entries, the
    // screen starts with them and the network result replaces them later.
    var loading by remember { mutableStateOf(chats.isEmpty() && groups.isEmpty()) }
    var sending by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var resultMsg by remember { mutableStateOf<String?>(null) }

    // Runs once per composition entry. The disk cache is read first so that something appears
    // quickly, then the network lists are fetched if a session token exists.
    LaunchedEffect(Unit) {
        try {
            ChatListCache.loadFromDisk(context)
            // Either non-empty list is enough to hide the spinner. An empty list from disk leaves
            // the remembered value as it was.
            if (ChatListCache.chats.isNotEmpty()) { chats = ChatListCache.chats; loading = false }
            if (ChatListCache.groups.isNotEmpty()) { groups = ChatListCache.groups; loading = false }
        } catch (_: Exception) {}
        // Without a session only the cached lists are shown
        val token = SessionManager.getToken(context) ?: return@LaunchedEffect
        try {
            val repo = ChatRepository(context, app.database)
            val groupRepo = GroupChatRepository(context, app.database)
            // Chats and groups are fetched one after the other on the IO dispatcher. If the chat
            // fetch throws, the group fetch is skipped and both lists keep their current values.
            val c = withContext(Dispatchers.IO) { fetchChatList(repo, token) }
            val g = withContext(Dispatchers.IO) { fetchGroupList(groupRepo, token) }
            // An empty response does not replace a list that is already shown, so a failed or
            // empty fetch never blanks the screen.
            if (c.isNotEmpty()) chats = c
            if (g.isNotEmpty()) groups = g
            // The cache is updated even with empty results. The pending invite count is passed
            // through unchanged so this refresh does not reset it.
            ChatListCache.update(c, g, ChatListCache.pendingInviteCount, context)
        } catch (_: Exception) {} finally {
            // Runs whether the fetch succeeded or threw, so the spinner cannot stay up after a
            // network error.
            loading = false
        }
    }

    // Recomputed only when the list or the query changes. A blank query, including whitespace
    // only, shows everything.
    val filteredChats = remember(chats, query) {
        if (query.isBlank()) chats
        else chats.filter {
            // Matches on the username or the display name, ignoring case. A chat with no display
            // name can only match on its username.
            it.username.contains(query, ignoreCase = true) ||
                    (it.displayName?.contains(query, ignoreCase = true) == true)
        }
    }
    val filteredGroups = remember(groups, query) {
        if (query.isBlank()) groups else groups.filter { it.name.contains(query, ignoreCase = true) }
    }

    // The total across both tabs, so the Send button counts selections the user cannot currently
    // see.
    val selectedCount = selected.size + selectedGroups.size

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Send to...")
                        // Labels that start with "[" get no chat emoji and a longer limit: 50
                        // characters instead of 40. For example, a 60-character text label is cut
                        // to 40 characters after the emoji.
                        val prefix = if (previewLabel.startsWith("[")) "" else "💬 "
                        val maxLen = if (previewLabel.startsWith("[")) 50 else 40
                        Text(
                            prefix + previewLabel.take(maxLen),
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 1
                        )
                    }
                },
                navigationIcon = {
                    TextButton(onClick = onCancel, enabled = !sending) { Text("Cancel") }
                },
                actions = {
                    TextButton(
                        onClick = {
                            onSend(
                                selected.toList().map { it to false } + selectedGroups.toList().map { it to true },
                                { sent, total -> progress = sent to total },
                                { sent, total ->
                                    sending = true
                                    // This callback also sets sending, which disables Send and
                                    // Cancel and shows the progress bar.
                                    resultMsg = "$sent of $total sent"
                                }
                            )
                        },
                        enabled = selectedCount > 0 && !sending
                    ) {
                        Text(if (selectedCount > 0) "Send ($selectedCount)" else "Send")
                    }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(padding)) {

            if (sending) {
                val p = progress
                // Guards against a null progress value or a total of zero. For example, 3 of 4
                // gives 0.75, and before the first report the bar shows 0.
                val prog = remember(p) { { if (p != null && p.second > 0) p.first / p.second.toFloat() else 0f } }
                LinearProgressIndicator(
                    progress = prog,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            resultMsg?.let {
                Text(it, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall)
            }

            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                placeholder = { Text("Search") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )

            TabRow(selectedTabIndex = tab) {
                Tab(tab == 0, onClick = { tab = 0 }) { Text("Chats", Modifier.padding(12.dp)) }
                Tab(tab == 1, onClick = { tab = 1 }) { Text("Groups", Modifier.padding(12.dp)) }
            }

            // Loading takes priority over the empty-state text, so "No chats yet" is not flashed
            // before the first fetch finishes.
            if (loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (tab == 0 && filteredChats.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No chats yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else if (tab == 1 && filteredGroups.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No groups yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                if (tab == 0) {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Keyed by username, so the selection and row state follow the chat when
                        // filtering reorders or removes rows.
                        items(filteredChats, key = { it.username }, contentType = { "c" }) { chat ->
                            val isSelected = chat.username in selected
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // The row click and the checkbox both toggle the same set.
                                        // isSelected is captured at composition, and the
                                        // recomposition after each change refreshes it.
                                        selected = if (isSelected) selected - chat.username
                                        else selected + chat.username
                                    }
                                    .padding(horizontal = 16.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Chats without an avatar index fall back to 0. The online dot is
                                // shown only if the user also allows their status to be shown.
                                ProfileAvatar(
                                    username = chat.username,
                                    displayName = chat.displayName,
                                    avatarIndex = chat.userAvatarIndex ?: 0,
                                    avatarB64 = chat.avatarB64,
                                    isOnline = chat.isOnline && chat.showOnlineStatus,
                                    avatarCache = LocalAvatarCache.current
                                )
                                Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        chat.displayName ?: chat.username,
                                        style = MaterialTheme.typography.bodyLarge,
                                        maxLines = 1
                                    )
                                    // The @username line appears only when a display name took the
                                    // main line, so the username is never shown twice.
                                    if (chat.displayName != null) {
                                        Text(
                                            "@${chat.username}",
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            maxLines = 1
                                        )
                                    }
                                }
                                Checkbox(
                                    checked = isSelected,
                                    onCheckedChange = {
                                        selected = if (it) selected + chat.username
                                        else selected - chat.username
                                    }
                                )
                            }
                        }
                    }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Group selection is kept separately from chat selection. That way a group
                        // id that equals a username cannot be confused with it when the targets
                        // are tagged.
                        items(filteredGroups, key = { it.groupId }, contentType = { "g" }) { group ->
                            val isSelected = group.groupId in selectedGroups
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        selectedGroups = if (isSelected) selectedGroups - group.groupId
                                        else selectedGroups + group.groupId
                                    }
                                    .padding(horizontal = 16.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(Modifier.weight(1f)) {
                                    // A group with a blank name falls back to its id, so the row
                                    // is never empty.
                                    Text(
                                        group.name.ifBlank { group.groupId },
                                        style = MaterialTheme.typography.bodyLarge,
                                        maxLines = 1
                                    )
                                    Text(
                                        "${group.memberCount} member${if (group.memberCount == 1) "" else "s"}",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                                Checkbox(
                                    checked = isSelected,
                                    onCheckedChange = {
                                        selectedGroups = if (it) selectedGroups + group.groupId
                                        else selectedGroups - group.groupId
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
