package space.bradenia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import space.bradenia.app.BradeniaApplication
import space.bradenia.app.crypto.BradeniaCrypto
import space.bradenia.app.data.ChatListCache
import space.bradenia.app.data.ConversationCache
import space.bradenia.app.data.GroupAdminCache
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.SessionManager
import space.bradenia.app.data.local.entity.MessageEntity
import space.bradenia.app.media.MediaFileOpener

/**
 * A group conversation: the decrypted messages with their senders and a text field to send. A
 * message that can't be sent for want of keys leads to the key setup.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupChatScreen(
    groupId: String,
    onBack: () -> Unit,
    onOpenAdmin: () -> Unit,
    onOpenKeySetup: (isAdmin: Boolean) -> Unit,
) {
    val context = LocalContext.current
    val app = context.applicationContext as BradeniaApplication
    val repo = remember { GroupChatRepository(context, app.database) }
    val scope = rememberCoroutineScope()
    val me = remember { SessionManager.getUsername(context).orEmpty() }
    val token = remember { SessionManager.getToken(context) }
    // A failing key-pair call leaves identity null, which disables sending and skips every sync.
    val identity = remember { runCatching { BradeniaCrypto.ensureIdentityKeyPair() }.getOrNull() }
    val cachedInfo = remember(groupId) { GroupAdminCache.hydrateFromDisk(context, groupId)?.info }
    var title by remember(groupId) {
        // Title falls back from the chat list to the disk cache to "Group"; the server's name
        // replaces it once getGroupInfo answers.
        mutableStateOf(ChatListCache.groups.firstOrNull { it.groupId == groupId }?.name ?: cachedInfo?.name ?: "Group")
    }
    // Until the server answers, admin status comes from the disk cache. It decides which key setup
    // the error banner opens.
    var isAdmin by remember(groupId) { mutableStateOf(cachedInfo?.isAdmin == true) }
    // The disk cache seeds the list so messages show before the first database emission. The list
    // is ordered newest first, which the reversed LazyColumn below relies on.
    val newestFirst by remember(groupId) { app.database.messageDao().observeConversation(groupId) }
        .collectAsState(initial = ConversationCache.get(groupId))
    var draft by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(groupId) {
        // Without a token neither the group info nor any sync is fetched.
        val t = token ?: return@LaunchedEffect
        try {
            repo.getGroupInfo(groupId, t)?.let {
                title = it.name
                isAdmin = it.isAdmin
                // The settings screen then opens with the admin controls.
                if (it.isAdmin) GroupAdminCache.patchAdmin(groupId, true, context)
            }
        } catch (_: Exception) {}
        // Fetches new messages every few seconds while the conversation is open.
        while (true) {
            // A failed sync is dropped and retried on the next tick.
            if (identity != null) try { repo.syncGroupMessages(groupId, me, identity.private, t) } catch (_: Exception) {}
            // At 3 s per tick this is about 20 syncs a minute. delay is cancellable, so the loop
            // ends when the screen leaves composition or groupId changes.
            delay(3_000L)
        }
    }
    // Each emission is written back so the next opening of this group starts from the latest list.
    LaunchedEffect(newestFirst) { ConversationCache.put(groupId, newestFirst) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
                actions = {
                    IconButton(onClick = onOpenAdmin) { Icon(Icons.Default.Settings, contentDescription = "Group settings") }
                },
            )
        },
        bottomBar = {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Message") },
                )
                // The button is enabled only with a token and an identity, so the !! and the token
                // check below hold when the click runs.
                IconButton(
                    enabled = draft.isNotBlank() && token != null && identity != null,
                    onClick = {
                        val text = draft.trim()
                        draft = ""
                        error = null
                        scope.launch {
                            // An exception counts as a failed send, like a false result.
                            val ok = try {
                                repo.sendGroupTextMessage(me, groupId, text, identity!!.private, token ?: return@launch)
                            } catch (_: Exception) {
                                false
                            }
                            // On failure the trimmed text goes back into the field, ready to
                            // resend after key setup.
                            if (ok) ChatSounds.playSend(context) else { draft = text; error = "Message not sent — group keys may not be ready." }
                        }
                    },
                ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send") }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            error?.let {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 8.dp)) {
                    Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                    TextButton(onClick = { onOpenKeySetup(isAdmin) }) { Text("Set up keys") }
                }
            }
            // reverseLayout puts index 0, the newest message, at the bottom, and the list starts
            // there.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                reverseLayout = true,
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Message ids must be unique within the list, because LazyColumn rejects duplicate
                // keys. Keying by id keeps rows stable when new messages are inserted at index 0.
                items(newestFirst, key = { it.id }) { m ->
                    GroupMessageBubble(m) {
                        scope.launch {
                            // Without a media path or a token the tap does nothing.
                            MediaFileOpener.downloadDecryptAndOpen(context, m.mediaPath ?: return@launch, token ?: return@launch, m)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun GroupMessageBubble(message: MessageEntity, onOpenMedia: () -> Unit) {
    // Only "out" marks my own messages; any other direction is drawn as incoming.
    val outgoing = message.direction == "out"
    val colors = MaterialTheme.colorScheme
    Box(Modifier.fillMaxWidth(), contentAlignment = if (outgoing) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .background(if (outgoing) colors.primaryContainer else colors.surfaceVariant, RoundedCornerShape(12.dp))
                .clickable(enabled = message.mediaPath != null, onClick = onOpenMedia)
                .padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            // The sender label appears only on incoming bubbles.
            if (!outgoing) Text("@${message.senderUsername.orEmpty()}", style = MaterialTheme.typography.labelSmall, color = colors.primary)
            // Media shows its file name, falling back to the message type. A missing text shows as
            // blank.
            Text(if (message.mediaPath != null) "📎 " + (message.fileName ?: message.messageType) else message.text.orEmpty())
        }
    }
}
