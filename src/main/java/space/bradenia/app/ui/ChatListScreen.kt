/*
 * Builds the home screen's chat and group lists and keeps them current. The lists start from
 * ChatListCache, loaded from disk when the screen first composes, and reload fetches chats, groups
 * and the invite count with the session token and writes them back to the cache. Reloads come from
 * two effects: a 5 s poll and the realtime nudge stream, both passing the same state holders to
 * their collectors. Sorting puts pinned entries first. The row composables share ListRow, and
 * ScanSheet turns a photographed QR code into a pending deep link on MainActivity.
 */
package space.bradenia.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import space.bradenia.app.BradeniaApplication
import space.bradenia.app.MainActivity
import space.bradenia.app.data.ChatListCache
import space.bradenia.app.data.ChatRepository
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.GroupSummary
import space.bradenia.app.data.PinnedChatsRepository
import space.bradenia.app.data.SessionManager
import space.bradenia.app.network.RealtimeManager

/**
 * Home screen: chats and groups tabs, the cached list at once, then fresh lists from the
 * server every few seconds.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatListScreen(
    onOpenChat: (String) -> Unit,
    onOpenGroup: (String) -> Unit,
    onOpenFriends: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenPeople: () -> Unit,
    onOpenUtilities: () -> Unit,
    onOpenPrabhLab: () -> Unit,
    onJoinGroup: () -> Unit,
    onCreateGroup: () -> Unit,
    onOpenGroupInvites: () -> Unit,
) {
    val context = LocalContext.current
    val app = context.applicationContext as BradeniaApplication
    val repo = remember { ChatRepository(context, app.database) }
    val groupRepo = remember { GroupChatRepository(context, app.database) }
    // Runs once when the screen enters composition, before the state holders below read the cache,
    // so they start with the last saved lists.
    remember { ChatListCache.loadFromDisk(context) }
    val chats = remember { mutableStateOf(ChatListCache.chats) }
    val groups = remember { mutableStateOf(ChatListCache.groups) }
    val pendingInviteCount = remember { mutableStateOf(ChatListCache.pendingInviteCount) }
    // Stays true until the first reload returns, whether it succeeded or not.
    val loading = remember { mutableStateOf(true) }
    val tab = remember { mutableStateOf(HomeTab.CHATS) }
    val overflowMenu = remember { mutableStateOf(false) }
    val showScanSheet = remember { mutableStateOf(false) }
    // The set is empty until the repository's flow emits, so rows briefly show as unpinned.
    val pinnedKeys = remember { PinnedChatsRepository.observePinnedKeys(context) }.collectAsState(initial = emptySet())

    // Polls the lists; PollCollector drops ticks that come within 5 s of the last reload.
    LaunchedEffect(Unit) {
        // The first reload runs before polling starts. The Ref boxes are mutable holders that the
        // collector keeps updating from one tick to the next.
        reload(context, app, repo, groupRepo, chats, groups, pendingInviteCount)
        loading.value = false
        val lastReloadMs = Ref.LongRef().apply { element = System.currentTimeMillis() }
        // A cold flow that ticks every 5 s with no end; collection stops only when the effect is
        // cancelled as the screen leaves composition.
        flow { while (true) { delay(5_000L); emit(Unit) } }
            .collect(PollCollector(lastReloadMs, Ref.IntRef(), context, app, repo, groupRepo, chats, groups, pendingInviteCount))
    }

    // Realtime nudges move a chat to the top at once and reload the lists (at most every 1.2 s).
    LaunchedEffect(Unit) {
        // start returns at once while the manager's job is active, so coming back to this screen
        // does not open a second channel.
        RealtimeManager.start(context)
        RealtimeManager.nudges.collect(
            NudgeCollector(Ref.LongRef(), chats, groups, context, app, repo, groupRepo, pendingInviteCount)
        )
    }

    // Both sorts are redone on each recomposition, from the current lists and pin set.
    val sortedChats = sortChatsForList(chats.value, pinnedKeys.value)
    // Kotlin's sort is stable, so pinned groups come first and each part keeps the server's order.
    val sortedGroups = groups.value.sortedByDescending { it.groupId in pinnedKeys.value }
    // Both results are called from inside the bar slots, with the top bar's and the navigation
    // bar's row scope as receiver.
    val topBarActions = ChatListTopBarActions(
        onOpenPeople, overflowMenu, onOpenUtilities, onOpenPrabhLab, onJoinGroup, onCreateGroup,
        onOpenGroupInvites, showScanSheet, tab, pendingInviteCount,
    )
    val navigationBarItems = ChatListNavigationBarItems(onOpenFriends, onOpenSettings, tab)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Bradenia") },
                actions = { topBarActions(this) },
            )
        },
        bottomBar = { NavigationBar { navigationBarItems(this) } },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // When tab.value changes, the old and the new tab are both composed while the
            // transition runs. Each is drawn by the ChatListTabContent result, called with the
            // animated scope and that tab.
            AnimatedContent(targetState = tab.value, label = "home-tab") { activeTab ->
                Box(Modifier.fillMaxSize()) {
                    ChatListTabContent(
                        boxScope = this,
                        sortedChats = sortedChats,
                        pinnedKeys = pinnedKeys,
                        onOpenChat = onOpenChat,
                        sortedGroups = sortedGroups,
                        onOpenGroup = onOpenGroup,
                        chats = chats,
                        groups = groups,
                        loading = loading,
                        onOpenPeople = onOpenPeople,
                        onOpenSettings = onOpenSettings,
                        onCreateGroup = onCreateGroup,
                    )(this@AnimatedContent, activeTab)
                }
            }
        }
    }
    // The sheet is shown outside the Scaffold, so it covers the whole screen; dismissing it clears
    // the flag.
    if (showScanSheet.value) ScanSheet(onDismiss = { showScanSheet.value = false })
}

/**
 * Takes a picture with the camera app and opens the app's link in its QR code as an outside link
 * would; anything else is said in the sheet, which stays open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ScanSheet(onDismiss: () -> Unit) {
    // The cast throws if this sheet is shown in any activity other than MainActivity.
    val activity = LocalContext.current as MainActivity
    var message by remember { mutableStateOf<String?>(null) }
    // The preview contract returns a small bitmap, or null when the camera is cancelled.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { picture ->
        val text = picture?.let { decodeQrCode(it) }
        // Wrapping the text in an ACTION_VIEW intent lets parseDeepLink treat it like a link
        // opened from outside. Null means the text is not one of the app's links.
        val link = text?.let { activity.parseDeepLink(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        when {
            // A cancelled camera leaves the sheet open with no new message.
            picture == null -> Unit
            text == null -> message = "No QR code found"
            // Otherwise the link is handed to MainActivity through pendingDeepLink, and the sheet
            // closes.
            link == null -> message = "This QR code is not a Bradenia link"
            else -> { activity.pendingDeepLink = link; onDismiss() }
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(16.dp)) {
            // The preview contract takes no input, hence null.
            Button(onClick = { takePicture.launch(null) }) { Text("Take a picture of a QR code") }
            message?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) }
        }
    }
}

/** The text of the QR code in [picture], or null when none is found. */
private fun decodeQrCode(picture: Bitmap): String? {
    // One ARGB int per pixel, read row by row with a stride equal to the width.
    val pixels = IntArray(picture.width * picture.height)
    picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
    // RGBLuminanceSource turns the ARGB pixels into brightness, and HybridBinarizer sets black and
    // white by local contrast, which copes with unevenly lit photos.
    val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(picture.width, picture.height, pixels)))
    // ReaderException covers "not found", checksum and format failures; any other exception is not
    // caught here.
    return try { QRCodeReader().decode(image).text } catch (_: ReaderException) { null }
}

/** Pinned chats first, then the most recent; ISO times sort as text. */
internal fun sortChatsForList(
    chats: List<ChatRepository.ChatListItem>,
    pinnedKeys: Set<String>,
): List<ChatRepository.ChatListItem> =
    chats.sortedWith(
        compareByDescending<ChatRepository.ChatListItem> { it.username in pinnedKeys }
            .thenByDescending { it.lastTime.orEmpty() }
    )

/** Fetches chats, groups and the invite count, shows them and keeps them for the next start. */
internal suspend fun reload(
    context: Context,
    app: BradeniaApplication,
    repo: ChatRepository,
    groupRepo: GroupChatRepository,
    chats: MutableState<List<ChatRepository.ChatListItem>>,
    groups: MutableState<List<GroupSummary>>,
    pendingInviteCount: MutableState<Int>,
) {
    // With no session token it returns at once, and the cached lists stay on screen.
    val token = SessionManager.getToken(context) ?: return
    try {
        // All three fetches finish before any state is set, so a failure in any of them leaves the
        // chats, the groups and the invite count as they were.
        val freshChats = repo.getChatList(token)
        val freshGroups = groupRepo.getMyGroups(token)
        pendingInviteCount.value = groupRepo.getGroupInvites(token).size
        chats.value = freshChats
        groups.value = freshGroups
        // The cache is written only after a complete, successful fetch.
        ChatListCache.update(chats.value, groups.value, pendingInviteCount.value, app)
    } catch (_: Exception) {
        // Offline: the lists shown stay as they are.
    }
}

/**
 * A chat row whose long press opens a one-item menu to pin or unpin the chat; the pin state is
 * looked up by username in pinnedKeys.
 */
@Composable
internal fun ChatItem(
    chat: ChatRepository.ChatListItem,
    pinnedKeys: State<Set<String>>,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isPinned = chat.username in pinnedKeys.value
    var menu by remember { mutableStateOf(false) }
    Box {
        ListRow(
            title = chat.displayName,
            subtitle = chat.lastPreview.ifBlank { "@${chat.username}" },
            avatar = { AvatarView(chat.avatar, chat.avatarPhotoUrl, chat.displayName, size = 44.dp) },
            isPinned = isPinned,
            unread = chat.unread,
            onClick = onClick,
            onLongClick = { menu = true },
        )
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // The pin change runs in the row's coroutine scope, and the list re-sorts once the
            // observed pin set changes.
            DropdownMenuItem(
                text = { Text(if (isPinned) "Unpin" else "Pin") },
                onClick = {
                    menu = false
                    scope.launch { chatListRowPinAction(isPinned, context, chat) }
                },
            )
        }
    }
}

@Composable
internal fun GroupListItem(
    g: GroupSummary,
    pinnedKeys: State<Set<String>>,
    onClick: () -> Unit,
) {
    // A group row with no unread badge and no long-press menu. The subtitle gives "1 member" or "3
    // members", and the avatar is given a photo only when a URL exists.
    ListRow(
        title = g.name,
        subtitle = "${g.memberCount} member${if (g.memberCount == 1) "" else "s"}",
        avatar = { AvatarView(if (g.groupPhotoUrl != null) "photo" else null, g.groupPhotoUrl, g.name, size = 44.dp) },
        isPinned = g.groupId in pinnedKeys.value,
        unread = 0,
        onClick = onClick,
        onLongClick = null,
    )
}

@Composable
private fun ListRow(
    title: String,
    subtitle: String,
    avatar: @Composable () -> Unit,
    isPinned: Boolean,
    unread: Int,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
) {
    // The shared row layout: avatar, two single-line texts, then the pin icon and the unread
    // badge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickableOrPlain(onClick, onLongClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        avatar()
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width the avatar and trailing icons leave, so
        // long titles are cut with an ellipsis and do not push the icons off the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (isPinned) Icon(Icons.Default.PushPin, contentDescription = "Pinned", modifier = Modifier.padding(start = 8.dp))
        // The badge shows only for a positive count, so zero and negative counts show nothing.
        if (unread > 0) Badge(modifier = Modifier.padding(start = 8.dp)) { Text(unread.toString()) }
    }
}

/**
 * Rows without a long-press action use plain clickable, so they get no long-press handling.
 */
@OptIn(ExperimentalFoundationApi::class)
private fun Modifier.combinedClickableOrPlain(onClick: () -> Unit, onLongClick: (() -> Unit)?): Modifier =
    if (onLongClick == null) clickable(onClick = onClick)
    else combinedClickable(onClick = onClick, onLongClick = onLongClick)

/** Shown while nothing is loaded yet. */
@Composable
internal fun SkeletonChatList() {
    // An indeterminate bar across the full width.
    LinearProgressIndicator(Modifier.fillMaxWidth())
}
