/*
 * Renders a contact-info screen for a one-to-one conversation and runs its actions. The main
 * composable loads the peer's profile and pin state once per peer name in a LaunchedEffect. It
 * collects shared media from the message DAO as a Flow and lays out a header, four action rows and
 * a three-column grid. Pin, block and delete hand off to the suspend helpers togglePinned,
 * blockPeer and deleteConversation, launched in the screen's coroutine scope. Block and delete
 * first go through a confirmation dialog driven by boolean state. Small private composables supply
 * the fixed labels and icons, and the verify row works out its own label from the safety number.
 */
package space.bradenia.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import space.bradenia.app.BradeniaApplication
import space.bradenia.app.data.ChatRepository
import space.bradenia.app.data.PinnedChatsRepository
import space.bradenia.app.data.ProfileRepository
import space.bradenia.app.data.ProfileResult
import space.bradenia.app.data.SessionManager
import space.bradenia.app.data.SimpleResult
import space.bradenia.app.data.SocialRepository
import space.bradenia.app.data.VerifiedSafetyStore
import space.bradenia.app.data.local.entity.MessageEntity
import space.bradenia.app.media.MediaFileOpener
import space.bradenia.app.ui.theme.BradeniaColors

/** Contact info + actions for a DM (avatar, verify, block, clear, shared media). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationInfoScreen(
    peerUsername: String,
    onBack: () -> Unit,
    onOpenVerify: () -> Unit,
    onConversationDeleted: () -> Unit,
    onOpenMediaInChat: (String) -> Unit = {},
) {
    val context = LocalContext.current
    // This cast assumes the app's Application class is BradeniaApplication. Any other type throws
    // ClassCastException here.
    val app = context.applicationContext as BradeniaApplication
    // Remembered so the repository is built once per composition rather than on every
    // recomposition; only the delete flow uses it.
    val repo = remember { ChatRepository(context, app.database) }
    val scope = rememberCoroutineScope()
    // Read once and may be null: SharedMediaItem then skips opening the file, while
    // deleteConversation passes the null on to the repository.
    val token = remember { SessionManager.getToken(context) }
    // Starts as the username so the header has a name before the profile arrives, and keeps it if
    // the profile fetch fails.
    var displayName by remember { mutableStateOf(peerUsername) }
    var avatar by remember { mutableStateOf<String?>(null) }
    var avatarPhotoUrl by remember { mutableStateOf<String?>(null) }
    // Held as a MutableState object rather than a delegated var so that togglePinned can write the
    // new value back into it.
    val isPinned = remember { mutableStateOf(false) }
    var showBlockConfirm by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var statusText by remember { mutableStateOf<String?>(null) }
    // The initial empty list means the first frame shows "No photos shared yet." until the DAO
    // emits its first list.
    val sharedMedia by app.database.messageDao().observeSharedMedia(peerUsername).collectAsState(initial = emptyList())

    // Keyed on peerUsername, so the fetch runs again only when the peer changes, not on
    // recomposition.
    LaunchedEffect(peerUsername) {
        when (val r = ProfileRepository.getProfile(context, peerUsername)) {
            is ProfileResult.Success -> {
                // A blank or whitespace-only display name falls back to the username, so the title
                // is never empty.
                displayName = r.profile.displayName.ifBlank { peerUsername }
                avatar = r.profile.avatar
                avatarPhotoUrl = r.profile.avatarPhotoUrl
            }
            is ProfileResult.Failure -> { }
        }
        // Runs after the profile call returns, whatever its result, so a failed profile fetch
        // still loads the pin state.
        isPinned.value = PinnedChatsRepository.isPinned(context, peerUsername)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { InfoTopBarTitle() },
                navigationIcon = { InfoTopBarBack(onBack) },
            )
        },
        containerColor = BradeniaColors.ChatBg,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AvatarView(avatar, avatarPhotoUrl, displayName, size = 88.dp)
                Spacer(Modifier.height(12.dp))
                Text(displayName, style = MaterialTheme.typography.titleLarge)
                Text("@$peerUsername", style = MaterialTheme.typography.bodyMedium)
            }
            // Null hides the line; only the block flow sets it, with either the success or the
            // failure message.
            statusText?.let { msg ->
                Text(
                    msg,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                Spacer(Modifier.height(8.dp))
            }
            ListItem(
                headlineContent = { InfoPinnedHeadline(isPinned.value) },
                leadingContent = { InfoPinnedLeading() },
                modifier = Modifier.clickable {
                    // Runs in a coroutine because the pin store calls suspend; the row label
                    // changes only after togglePinned rereads the store.
                    scope.launch { togglePinned(context, peerUsername, isPinned) }
                },
            )
            ListItem(
                headlineContent = { InfoVerifyHeadline(context, peerUsername) },
                leadingContent = { InfoVerifyLeading() },
                modifier = Modifier.clickable { onOpenVerify() },
            )
            ListItem(
                headlineContent = { InfoBlockHeadline(peerUsername) },
                leadingContent = { InfoBlockLeading() },
                modifier = Modifier.clickable { showBlockConfirm = true },
            )
            ListItem(
                headlineContent = { InfoDeleteHeadline() },
                leadingContent = { InfoDeleteLeading() },
                modifier = Modifier.clickable { showDeleteConfirm = true },
            )
            HorizontalDivider()
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Image, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Shared media (${sharedMedia.size})", style = MaterialTheme.typography.titleMedium)
            }
            if (sharedMedia.isEmpty()) {
                Text(
                    "No photos shared yet.",
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // weight(1f) gives the grid the Column's remaining height, which bounds the lazy
                // grid so it scrolls inside the screen.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(2.dp),
                ) {
                    // Keying by message id keeps each cell tied to its message when the flow emits
                    // a reordered or longer list.
                    items(sharedMedia, key = { it.id }) { m ->
                        SharedMediaItem(
                            message = m,
                            context = context,
                            onOpenMediaInChat = onOpenMediaInChat,
                            token = token,
                        )
                    }
                }
            }
        }
    }

    // The confirm button clears the flag before launching, so the dialog closes at once and cannot
    // be confirmed twice.
    if (showBlockConfirm) {
        AlertDialog(
            onDismissRequest = { showBlockConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showBlockConfirm = false
                    scope.launch {
                        // The callback writes statusText, which makes the status line appear under
                        // the header.
                        blockPeer(context, peerUsername) { msg -> statusText = msg }
                    }
                }) { InfoBlockConfirmText() }
            },
            dismissButton = { TextButton(onClick = { showBlockConfirm = false }) { InfoCancelText() } },
            title = { Text("Block @$peerUsername?") },
            text = { InfoBlockDialogText() },
        )
    }
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    scope.launch {
                        // onConversationDeleted runs only when the repository reports success; on
                        // failure the screen stays open with no message.
                        deleteConversation(repo, token, peerUsername, onConversationDeleted)
                    }
                }) { InfoDeleteConfirmText() }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm = false }) { InfoCancelText() } },
            title = { InfoDeleteTitle() },
        )
    }
}

@Composable
private fun InfoTopBarTitle() {
    Text("Contact info")
}

@Composable
private fun InfoTopBarBack(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
}

@Composable
private fun InfoPinnedHeadline(isPinned: Boolean) {
    Text(if (isPinned) "Unpin chat" else "Pin chat")
}

@Composable
private fun InfoPinnedLeading() {
    Icon(Icons.Default.PushPin, contentDescription = null)
}

/** Pins or unpins the chat and writes the new state back into [isPinned]. */
internal suspend fun togglePinned(context: Context, peerUsername: String, isPinned: MutableState<Boolean>) {
    if (isPinned.value) PinnedChatsRepository.unpin(context, peerUsername)
    else PinnedChatsRepository.pin(context, peerUsername, false)
    // Rereads the store instead of flipping the flag, so the state shows what the store actually
    // holds, even if pin or unpin did not take effect.
    isPinned.value = PinnedChatsRepository.isPinned(context, peerUsername)
}

/** Shows whether the current safety number was verified. */
@Composable
private fun InfoVerifyHeadline(context: Context, peerUsername: String) {
    val app = context.applicationContext as BradeniaApplication
    // Starts as false and is keyed on peerUsername, so the row reads "Verify safety number" until
    // the check finishes.
    val verified by produceState(false, peerUsername) {
        // With no logged-in username the producer returns early and the label stays unverified.
        val me = SessionManager.getUsername(context) ?: return@produceState
        // Builds its own repository and reads the token again, separately from the screen's
        // remembered copies.
        val number = ChatRepository(context, app.database).safetyNumber(me, peerUsername, SessionManager.getToken(context))
        // A null safety number counts as not verified; otherwise the store decides whether a
        // stored verification still matches this number.
        value = number != null && VerifiedSafetyStore.isStillValid(context, peerUsername, number)
    }
    Text(if (verified) "Safety number verified" else "Verify safety number")
}

@Composable
private fun InfoVerifyLeading() {
    Icon(Icons.Default.VerifiedUser, contentDescription = null)
}

@Composable
private fun InfoBlockHeadline(peerUsername: String) {
    Text("Block @$peerUsername", color = MaterialTheme.colorScheme.error)
}

@Composable
private fun InfoBlockLeading() {
    Icon(Icons.Default.Block, contentDescription = null, tint = MaterialTheme.colorScheme.error)
}

@Composable
private fun InfoDeleteHeadline() {
    Text("Delete conversation", color = MaterialTheme.colorScheme.error)
}

@Composable
private fun InfoDeleteLeading() {
    Icon(Icons.Default.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error)
}

/** One photo or file of the conversation; a tap opens it decrypted. */
@Composable
private fun SharedMediaItem(
    message: MessageEntity,
    context: Context,
    onOpenMediaInChat: (String) -> Unit,
    token: String?,
) {
    val scope = rememberCoroutineScope()
    Box(
        modifier = Modifier
            .padding(2.dp)
            .aspectRatio(1f)
            .background(Color(0xFFDDE3EE))
            .clickable {
                // The caller is told of every tap before the path check, so it also hears about
                // messages that have no media path.
                onOpenMediaInChat(message.id)
                val path = message.mediaPath ?: return@clickable
                // Opening needs both a media path and a token; this scope belongs to the cell, so
                // the download is cancelled if the cell leaves composition.
                if (token != null) scope.launch { MediaFileOpener.downloadDecryptAndOpen(context, path, token, message) }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The cell shows the text preview from previewOf, not a thumbnail of the image.
        Text(ChatRepository.previewOf(message), style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
    }
}

/** Blocks the peer on the server and reports the outcome through [onStatus]. */
internal suspend fun blockPeer(context: Context, peerUsername: String, onStatus: (String) -> Unit) {
    // Either outcome is reported; a failure message quotes the error from the result.
    when (val r = SocialRepository.blockUser(context, peerUsername)) {
        is SimpleResult.Success -> onStatus("@$peerUsername is blocked. Neither of you can message the other.")
        is SimpleResult.Failure -> onStatus("Could not block @$peerUsername (${r.error}).")
    }
}

@Composable
private fun InfoBlockConfirmText() {
    Text("Block", color = MaterialTheme.colorScheme.error)
}

@Composable
private fun InfoCancelText() {
    Text("Cancel")
}

@Composable
private fun InfoBlockDialogText() {
    Text("They will not be able to message you, and you will not be able to message them.")
}

/** Deletes the conversation here and from the chat list; on success leaves the screen. */
internal suspend fun deleteConversation(
    repo: ChatRepository,
    token: String?,
    peerUsername: String,
    onConversationDeleted: () -> Unit,
) {
    // The repository's Boolean result decides whether the screen is left.
    if (repo.deleteConversation(peerUsername, token)) onConversationDeleted()
}

@Composable
private fun InfoDeleteConfirmText() {
    Text("Delete", color = MaterialTheme.colorScheme.error)
}

@Composable
private fun InfoDeleteTitle() {
    Text("Delete this conversation?")
}
