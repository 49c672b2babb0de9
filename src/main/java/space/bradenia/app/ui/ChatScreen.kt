/*
 * Shows a one-to-one chat and keeps it current by polling. Messages come from a database flow for
 * the peer. That flow starts from the list held in ConversationCache, so a reopened chat shows its
 * last messages at once, and each new list it emits is written back into that cache. A loop keyed
 * on the peer runs every three seconds: it calls syncMessages, marks the chat read and clears its
 * unread count. Sending, reacting and opening media each launch in the screen's coroutine scope
 * and go through ChatRepository or MediaFileOpener. MessageBubble draws one message and passes
 * taps and long-press reactions up to ChatScreen.
 */
package space.bradenia.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.DropdownMenu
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
import space.bradenia.app.crypto.REACTION_EMOJIS
import space.bradenia.app.data.ChatListCache
import space.bradenia.app.data.ChatRepository
import space.bradenia.app.data.ConversationCache
import space.bradenia.app.data.ReactionStore
import space.bradenia.app.data.SessionManager
import space.bradenia.app.data.local.entity.MessageEntity
import space.bradenia.app.media.MediaFileOpener

/**
 * One-to-one conversation: the decrypted messages with their reactions, a text field to send,
 * and the ways on to contact info, photos, call history and a call.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    peerUsername: String,
    onBack: () -> Unit,
    onOpenInfo: () -> Unit,
    onOpenMediaPicker: () -> Unit,
    onOpenCallHistory: () -> Unit,
    onStartCall: () -> Unit,
) {
    val context = LocalContext.current
    val app = context.applicationContext as BradeniaApplication
    // Remembered without a key, so one repository serves the screen for as long as it stays
    // composed, even if peerUsername changes.
    val repo = remember { ChatRepository(context, app.database) }
    val scope = rememberCoroutineScope()
    val me = remember { SessionManager.getUsername(context).orEmpty() }
    // May be null. Then sync is skipped, the send button is disabled, and media opening and
    // reactions return without doing anything.
    val token = remember { SessionManager.getToken(context) }
    // Keyed on the peer so each conversation gets its own palette from ChatThemes.
    val palette = remember(peerUsername) { ChatThemes.get(context, peerUsername) }
    // The flow is remembered per peer so recomposition keeps one collection alive instead of
    // starting a new query each time. Until the database emits, the list held in ConversationCache
    // for this peer is shown.
    val newestFirst by remember(peerUsername) { app.database.messageDao().observeConversation(peerUsername) }
        .collectAsState(initial = ConversationCache.get(peerUsername))
    var draft by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    // Fetches new messages every few seconds while the conversation is open.
    LaunchedEffect(peerUsername) {
        // Runs until the effect is cancelled, which happens when the screen leaves composition or
        // peerUsername changes. The delay between passes is where that cancellation takes effect.
        while (true) {
            // Sync errors are swallowed so one failed fetch does not end the loop; the next try
            // comes three seconds later.
            if (token != null) try { repo.syncMessages(me, token) } catch (_: Exception) {}
            // Marking read and clearing ChatListCache's unread entry happen on every pass, with or
            // without a token, so both are reset again after each sync while the chat is open.
            repo.markConversationRead(peerUsername)
            ChatListCache.clearUnread(peerUsername, context)
            delay(3_000L)
        }
    }
    // Copies each new list from the database into ConversationCache, which seeds collectAsState
    // above the next time this chat opens.
    LaunchedEffect(newestFirst) { ConversationCache.put(peerUsername, newestFirst) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(peerUsername) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
                actions = {
                    IconButton(onClick = onStartCall) { Icon(Icons.Default.Call, contentDescription = "Call") }
                    IconButton(onClick = onOpenCallHistory) { Icon(Icons.Default.History, contentDescription = "Call history") }
                    IconButton(onClick = onOpenInfo) { Icon(Icons.Default.Info, contentDescription = "Contact info") }
                },
            )
        },
        bottomBar = {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onOpenMediaPicker) { Icon(Icons.Default.Photo, contentDescription = "Send photos") }
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Message") },
                )
                // Enabled only for a non-blank draft and a stored token. The draft is trimmed and
                // cleared at once, then put back with an error if sendTextMessage returns false.
                // For example, "  hi " goes out as "hi" and, on failure, returns to the field as
                // "hi".
                IconButton(
                    enabled = draft.isNotBlank() && token != null,
                    onClick = {
                        val text = draft.trim()
                        draft = ""
                        scope.launch {
                            // enabled already required a token, but the captured value is still
                            // nullable, so the lambda returns early rather than sending without
                            // one.
                            val ok = repo.sendTextMessage(me, peerUsername, text, token ?: return@launch)
                            if (ok) ChatSounds.playSend(context) else { draft = text; error = "Message not sent" }
                        }
                    },
                ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send") }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).background(palette.backgroundBrush())) {
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp)) }
            // reverseLayout draws the first item at the bottom. With the list ordered newest
            // first, the latest message sits next to the input and the view starts there.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                reverseLayout = true,
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Keying by message id keeps each bubble's remembered state, such as its open
                // reaction menu, with its message when new messages shift the positions.
                items(newestFirst, key = { it.id }) { m ->
                    MessageBubble(
                        message = m,
                        palette = palette,
                        onOpenMedia = {
                            scope.launch {
                                // Does nothing for a message without a media path or when no token
                                // is stored.
                                MediaFileOpener.downloadDecryptAndOpen(context, m.mediaPath ?: return@launch, token ?: return@launch, m)
                            }
                        },
                        onReact = { emoji ->
                            scope.launch {
                                // My current reaction is looked up under my username in the parsed
                                // reactions. Tapping that same emoji passes null instead, while
                                // any other emoji is sent as is. With emoji A already set, tapping
                                // A sends null and tapping B sends B.
                                val mine = ReactionStore.parse(m.reactions)[me]
                                repo.sendReaction(me, peerUsername, m.id, emoji.takeIf { it != mine }, token ?: return@launch)
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Draws one message bubble. It is aligned right with bubbleOut only when direction is exactly
 * "out"; every other value is laid out left with bubbleIn. A tap opens media only when the message
 * has a media path. A long press opens a row of REACTION_EMOJIS, and picking one closes the menu
 * before handing the emoji to onReact. Reactions are shown as their emojis joined by spaces,
 * without names or counts.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageBubble(
    message: MessageEntity,
    palette: ChatThemePalette,
    onOpenMedia: () -> Unit,
    onReact: (String) -> Unit,
) {
    val outgoing = message.direction == "out"
    var menu by remember { mutableStateOf(false) }
    val reactions = ReactionStore.parse(message.reactions)
    Box(Modifier.fillMaxWidth(), contentAlignment = if (outgoing) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .background(if (outgoing) palette.bubbleOut else palette.bubbleIn, RoundedCornerShape(12.dp))
                .combinedClickable(
                    onClick = { if (message.mediaPath != null) onOpenMedia() },
                    onLongClick = { menu = true },
                )
                .padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            message.replyPreview?.let {
                Text("↪ $it", style = MaterialTheme.typography.bodySmall, color = if (outgoing) palette.outgoingText() else palette.incomingText())
            }
            // Media messages show a clip mark and ChatRepository.previewOf instead of the text. A
            // message with neither a media path nor text shows an empty line.
            Text(
                if (message.mediaPath != null) "📎 " + ChatRepository.previewOf(message) else message.text.orEmpty(),
                color = if (outgoing) palette.outgoingText() else palette.incomingText(),
            )
            if (reactions.isNotEmpty()) {
                Text(reactions.values.joinToString(" "), style = MaterialTheme.typography.bodySmall)
            }
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            Row {
                for (emoji in REACTION_EMOJIS) {
                    TextButton(onClick = { menu = false; onReact(emoji) }) { Text(emoji) }
                }
            }
        }
    }
}
