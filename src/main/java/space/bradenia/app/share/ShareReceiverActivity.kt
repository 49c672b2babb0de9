/*
 * Receives text or files that other apps share, lets the signed-in user pick chats and groups in a
 * Compose screen, then sends the content to each pick and opens the first one. onCreate reads the
 * intent, keeps only URIs that point outside the app's own storage, and hands a preview label to
 * SharePickerScreen. That screen's onSend callback starts sendToTargets on the application's
 * scope, so sending continues after the activity closes. sendToTargets reads every file through
 * prepareOne, finishes the activity, then sends each prepared file, or the text when there are no
 * files, through sendPrepared or the repositories. Failures are counted and logged, and
 * sendPrepared stores the server's last refusal in mediaRefusal so a toast can show it at the end.
 */
package space.bradenia.app.share

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import androidx.compose.material3.ExperimentalMaterial3Api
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
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import space.bradenia.app.BradeniaApplication
import space.bradenia.app.MainActivity
import space.bradenia.app.crypto.BradeniaCrypto
import space.bradenia.app.data.ChatListCache
import space.bradenia.app.data.ChatRepository
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.SessionManager
import space.bradenia.app.media.ImageCompressor
import space.bradenia.app.robot.PrabhV1Robot
import space.bradenia.app.security.AppLockManager
import space.bradenia.app.ui.AvatarView
import space.bradenia.app.ui.friendlyMediaSendError
import space.bradenia.app.ui.theme.BradeniaTheme

/**
 * OS share target.
 *
 * Flow: pick targets → send the shared files (images compressed to JPEG first) or text to each
 * target in the background → open the first target's conversation or group.
 */
class ShareReceiverActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLockManager.suppressForExternalIntent()
        val token = SessionManager.getToken(this)
        val username = SessionManager.getUsername(this)
        // A null or blank token or username sends the user to MainActivity with the
        // need_profile_for_share extra instead of showing the picker. The shared intent's content
        // is not passed along, and the early return means no picker is built.
        if (token.isNullOrBlank() || username.isNullOrBlank()) {
            startActivity(
                Intent(this, MainActivity::class.java).apply {
                    putExtra("need_profile_for_share", true)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
            )
            finish()
            return
        }

        val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
        // ACTION_SEND_MULTIPLE carries a list of stream URIs, and any other action is read as a
        // single EXTRA_STREAM, so a text-only share yields an empty list. Null entries are
        // dropped, and the filter then removes every URI that isExternalShareUri rejects.
        val sharedUris: List<Uri> = when (intent.action) {
            Intent.ACTION_SEND_MULTIPLE -> {
                // API 33 and up use the typed getter; older releases need the deprecated untyped
                // one.
                val list = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
                }
                list?.filterNotNull() ?: emptyList()
            }
            else -> {
                val single = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_STREAM)
                }
                listOfNotNull(single)
            }
        }.filter { isExternalShareUri(it) }
        val intentMime = intent.type ?: "*/*"

        // A URI without a persistable grant throws here, and that is ignored, so the URI can still
        // be read while the temporary grant lasts.
        sharedUris.forEach { u ->
            try {
                contentResolver.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: Exception) { }
        }

        // For example, one file named report.pdf shows "report.pdf", three files show "3 files",
        // and a 200-character text share shows its first 80 characters.
        val previewLabel = when {
            sharedUris.isNotEmpty() ->
                if (sharedUris.size == 1) queryFileName(sharedUris[0]) ?: "1 file"
                else "${sharedUris.size} files"
            !sharedText.isNullOrBlank() -> sharedText.take(80)
            else -> "Shared content"
        }
        // True when the intent's type or any URI's resolved type starts with "image/".
        val isImage = intentMime.startsWith("image/") ||
            sharedUris.any { (contentResolver.getType(it) ?: "").startsWith("image/") }

        setContent {
            BradeniaTheme {
                SharePickerScreen(
                    previewLabel = previewLabel,
                    isImage = isImage,
                    onSend = { targets, _, _ ->
                        val first = targets.firstOrNull()
                        val app = applicationContext as BradeniaApplication
                        app.appScope.launch {
                            // Runs on the application's scope rather than the activity's, so it
                            // keeps going after finish. Any exception is logged, and the finally
                            // block closes the activity even when sendToTargets returned early or
                            // threw.
                            try {
                                sendToTargets(targets, sharedText, sharedUris, intentMime)
                            } catch (e: Exception) {
                                PrabhV1Robot.logError(
                                    applicationContext,
                                    "os_share",
                                    e.message ?: "share failed",
                                    "share"
                                )
                            } finally {
                                withContext(Dispatchers.Main) { finish() }
                            }
                        }
                        when {
                            // The second value of each pair is the group flag: a chat target opens
                            // its conversation by username, and a group target opens the group by
                            // id. Targets arrive with chats before groups, so a chat is opened
                            // whenever one was picked. This navigation starts right away while
                            // sending runs in the background.
                            first != null && !first.second -> {
                                startActivity(
                                    Intent(this, MainActivity::class.java).apply {
                                        putExtra("open_conversation_with", first.first)
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    }
                                )
                            }
                            first != null && first.second -> {
                                startActivity(
                                    Intent(this, MainActivity::class.java).apply {
                                        putExtra("open_group_id", first.first)
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    }
                                )
                            }
                        }
                        // The activity finishes once the shared files are read, since a
                        // temporary read grant may end with it.
                        Toast.makeText(this, "Sending…", Toast.LENGTH_SHORT).show()
                    },
                    onCancel = { finish() }
                )
            }
        }
    }

    /** The server's reason for the last refused media send, told to the user after the share. */
    private var mediaRefusal: String? = null

    /**
     * One file ready to send. It is read once and reused for every target and retry.
     */
    private data class Prepared(
        val bytes: ByteArray,
        val fileName: String,
        val mime: String
    )

    /**
     * Sends the shared files (or, when there are none, the shared text) to every target
     * and logs a summary when any target failed.
     */
    private suspend fun sendToTargets(
        targets: List<Pair<String, Boolean>>,
        sharedText: String?,
        sharedUris: List<Uri>,
        intentMime: String
    ) {
        /**
         * Repositories are built fresh here on the application's database.
         */
        val app = applicationContext as BradeniaApplication
        val repo = ChatRepository(applicationContext, app.database)
        val groupRepo = GroupChatRepository(applicationContext, app.database)
        /**
         * The session is read again. If it has been cleared since onCreate, the method returns and
         * the caller's finally block still finishes the activity.
         */
        val myUsername = SessionManager.getUsername(applicationContext) ?: return
        val token = SessionManager.getToken(applicationContext) ?: return

        /**
         * All files are read on the IO dispatcher before any send, and unreadable ones are
         * dropped, so three URIs with one failing give two Prepared entries.
         */
        val prepared: List<Prepared> = withContext(Dispatchers.IO) {
            sharedUris.mapNotNull { uri -> prepareOne(uri, intentMime) }
        }
        /**
         * Sending below continues on the application scope after this call; the caller's finally
         * block calls finish once more when everything is done.
         */
        withContext(Dispatchers.Main) { finish() }
        /**
         * Files were shared but none could be read, so nothing is sent, not even the shared text.
         */
        if (sharedUris.isNotEmpty() && prepared.isEmpty()) {
            PrabhV1Robot.logError(
                applicationContext,
                "os_share",
                "Could not read shared file(s)",
                "share"
            )
            return
        }

        /**
         * ok and fail count targets, not files: a target counts as failed if any of its files
         * still fails after the retry.
         */
        var ok = 0
        var fail = 0
        /**
         * Each pair is a username or group id and its isGroup flag.
         */
        for ((id, isGroup) in targets) {
            val targetOk = try {
                when {
                    // Files take precedence: when any were prepared, the shared text is not sent.
                    prepared.isNotEmpty() -> {
                        var allOk = true
                        // Each file is tried at most twice per target. For example, with two files
                        // where the first fails twice and the second succeeds, the target still
                        // counts as failed.
                        for (p in prepared) {
                            val sent = sendPrepared(repo, groupRepo, myUsername, token, id, isGroup, p)
                            if (!sent) {
                                // One retry after a short pause.
                                delay(300)
                                if (!sendPrepared(repo, groupRepo, myUsername, token, id, isGroup, p)) {
                                    allOk = false
                                }
                            }
                        }
                        allOk
                    }
                    // In a text-only share, group messages also need the identity private key from
                    // BradeniaCrypto, while direct ones need only the token, and the repository's
                    // Boolean result becomes the target's result. With no files and blank text,
                    // the next branch counts the target as failed.
                    !sharedText.isNullOrBlank() -> withContext(Dispatchers.IO) {
                        if (isGroup) {
                            val key = BradeniaCrypto.ensureIdentityKeyPair().private
                            groupRepo.sendGroupTextMessage(
                                myUsername,
                                id,
                                sharedText,
                                key,
                                token
                            )
                        } else {
                            repo.sendTextMessage(myUsername, id, sharedText, token)
                        }
                    }
                    else -> false
                }
            } catch (e: Exception) {
                // An exception on one target is logged and counted as a failure, and the loop
                // moves on to the next target.
                PrabhV1Robot.logError(
                    applicationContext,
                    "os_share",
                    e.message ?: "fail",
                    "share"
                )
                false
            }
            if (targetOk) ok++ else fail++
        }
        /**
         * The summary is logged only when something failed; for example, three targets with one
         * failure log "Share ok=2 fail=1".
         */
        if (fail > 0) {
            PrabhV1Robot.logError(
                applicationContext,
                "os_share",
                "Share ok=$ok fail=$fail",
                "share"
            )
            // mediaRefusal holds only the last refusal set across all targets and files. The toast
            // uses applicationContext on the main thread because the activity has already finished
            // by this point.
            mediaRefusal?.let {
                withContext(Dispatchers.Main) { Toast.makeText(applicationContext, friendlyMediaSendError(it), Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Returns true only on Success. A Failure stores its error in mediaRefusal, and an exception
     * returns false without touching it, so that case raises no toast.
     */
    private suspend fun sendPrepared(
        repo: ChatRepository,
        groupRepo: GroupChatRepository,
        myUsername: String,
        token: String,
        id: String,
        isGroup: Boolean,
        p: Prepared
    ): Boolean {
        return try {
            if (isGroup) {
                val key = BradeniaCrypto.ensureIdentityKeyPair().private
                // Group media is sent with the identity private key; direct media below needs only
                // the token.
                when (
                    val sent = groupRepo.sendGroupMediaMessage(
                        myUsername,
                        id,
                        p.bytes,
                        p.fileName,
                        p.mime,
                        key,
                        token
                    )
                ) {
                    is GroupChatRepository.MediaSendResult.Success -> true
                    is GroupChatRepository.MediaSendResult.Failure -> { mediaRefusal = sent.error; false }
                }
            } else {
                when (
                    val sent = repo.sendMediaMessage(
                        myUsername,
                        id,
                        p.bytes,
                        p.fileName,
                        p.mime,
                        token
                    )
                ) {
                    is ChatRepository.MediaSendResult.Success -> true
                    is ChatRepository.MediaSendResult.Failure -> { mediaRefusal = sent.error; false }
                }
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Turns one URI into a Prepared, or null when it cannot be read or yields no bytes. Any
     * exception also gives null.
     */
    private fun prepareOne(uri: Uri, intentMime: String): Prepared? {
        return try {
            val resolvedMime = contentResolver.getType(uri)
                ?: intentMime.takeIf { it != "*/*" && it.isNotBlank() }
                ?: "application/octet-stream"
            // The fallback name depends on whether the resolved type is an image.
            val baseName = queryFileName(uri) ?: if (resolvedMime.startsWith("image/")) "shared.jpg" else "shared.bin"

            // Images go through ImageCompressor first. A null or empty result falls through to the
            // raw read below, keeping the original bytes, name and type.
            if (resolvedMime.startsWith("image/")) {
                // The name gets a .jpg extension, so "holiday.png" becomes "holiday.jpg" and
                // "scan" becomes "scan.jpg".
                ImageCompressor.compressUri(this, uri)?.takeIf { it.isNotEmpty() }?.let { jpeg ->
                    val jpegName = baseName.substringBeforeLast('.').let {
                        if (baseName.contains('.')) it + ".jpg" else baseName + ".jpg"
                    }
                    return Prepared(jpeg, jpegName, "image/jpeg")
                }
            }
            // A missing or empty first read is retried once.
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }?.takeIf { it.isNotEmpty() }
                ?: contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return null
            // The second read may also come back empty, and that too gives null.
            if (bytes.isEmpty()) return null
            // Files that are not images, or images that could not be compressed, keep their own
            // name and resolved type.
            Prepared(bytes, baseName, resolvedMime)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Accepts content URIs served by other apps and file URIs outside this app's data folders.
     */
    private fun isExternalShareUri(uri: Uri): Boolean {
        return try {
            // The scheme is compared in lower case, and schemes other than content and file are
            // rejected.
            when (uri.scheme?.lowercase()) {
                ContentResolver.SCHEME_CONTENT -> {
                    val authority = uri.authority?.substringAfterLast('@') ?: return false
                    val provider = packageManager.resolveContentProvider(authority, 0)
                    // A provider owned by this package is rejected, while an authority that no
                    // installed provider claims is accepted.
                    provider == null || provider.packageName != packageName
                }
                ContentResolver.SCHEME_FILE -> {
                    val path = uri.path ?: return false
                    // Canonicalising resolves ".." and symbolic links before the prefix test, so a
                    // path that walks back into the data folder is still caught.
                    val canonical = File(path).canonicalPath
                    // The device-protected data folder exists only from API 24, so earlier
                    // releases check dataDir alone.
                    val ownDirs = listOfNotNull(
                        applicationInfo.dataDir,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) applicationInfo.deviceProtectedDataDir else null
                    ).map { File(it).canonicalPath }
                    // Appending the separator keeps a sibling folder from matching:
                    // "/data/user/0/app" covers "/data/user/0/app/x" but not
                    // "/data/user/0/app2/x".
                    ownDirs.none { canonical == it || canonical.startsWith(it + File.separator) }
                }
                else -> false
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns the provider's DISPLAY_NAME, or null when the query throws, returns no cursor, lacks
     * the column or has no rows.
     */
    private fun queryFileName(uri: Uri): String? {
        return try {
            contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    val idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0 && cursor.moveToFirst()) cursor.getString(idx) else null
                }
        } catch (_: Exception) { null }
    }
}

/**
 * Shows cached chats and groups at once, then refreshes them from the server and filters both by
 * the search text. Chat and group selections are kept in separate sets and passed to onSend as id
 * and isGroup pairs. Of the two callbacks passed with them, the first updates the progress pair,
 * and the second switches the screen into its sending state and sets a result line.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SharePickerScreen(
    previewLabel: String,
    isImage: Boolean,
    onSend: (List<Pair<String, Boolean>>, (Int, Int) -> Unit, (Int, Int) -> Unit) -> Unit,
    onCancel: () -> Unit
) {
    val context = LocalContext.current
    val app = context.applicationContext as BradeniaApplication

    // Tab 0 is Chats and tab 1 is Groups.
    var tab by remember { mutableIntStateOf(0) }
    var query by remember { mutableStateOf("") }
    // Usernames and group ids are kept apart so each id gets the right group flag when the target
    // list is built.
    var selected by remember { mutableStateOf(setOf<String>()) }
    var selectedGroups by remember { mutableStateOf(setOf<String>()) }
    // Seeded from the in-memory ChatListCache, so a warm cache shows rows without waiting.
    var chats by remember { mutableStateOf(ChatListCache.chats) }
    var groups by remember { mutableStateOf(ChatListCache.groups) }
    // The spinner starts only when both cached lists are empty.
    var loading by remember { mutableStateOf(chats.isEmpty() && groups.isEmpty()) }
    var sending by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var resultMsg by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        try {
            // The disk cache is tried first. Each non-empty list replaces the state and hides the
            // spinner, and any failure is ignored.
            ChatListCache.loadFromDisk(context)
            if (ChatListCache.chats.isNotEmpty()) { chats = ChatListCache.chats; loading = false }
            if (ChatListCache.groups.isNotEmpty()) { groups = ChatListCache.groups; loading = false }
        } catch (_: Exception) {}
        // Without a session only the cached lists are shown
        val token = SessionManager.getToken(context) ?: return@LaunchedEffect
        try {
            val repo = ChatRepository(context, app.database)
            val groupRepo = GroupChatRepository(context, app.database)
            // The two fetches run one after the other. An exception in either skips everything
            // after it, including the cache update, but the finally block still clears loading.
            val c = withContext(Dispatchers.IO) { repo.getChatList(token) }
            val g = withContext(Dispatchers.IO) { groupRepo.getMyGroups(token) }
            // An empty server result does not wipe a list already on screen, though the cache
            // update below receives the results exactly as they came back.
            if (c.isNotEmpty()) chats = c
            if (g.isNotEmpty()) groups = g
            // The pending invite count is passed back unchanged.
            ChatListCache.update(c, g, ChatListCache.pendingInviteCount, context)
        } catch (_: Exception) {} finally {
            loading = false
        }
    }

    // Recomputed only when chats or the query change. A chat matches on username or display name,
    // ignoring case, so "ann" matches "Joanna".
    val filteredChats = remember(chats, query) {
        if (query.isBlank()) chats
        else chats.filter {
            it.username.contains(query, ignoreCase = true) ||
                    (it.displayName?.contains(query, ignoreCase = true) == true)
        }
    }
    // Groups match on their name only.
    val filteredGroups = remember(groups, query) {
        if (query.isBlank()) groups else groups.filter { it.name.contains(query, ignoreCase = true) }
    }

    // Counts both tabs, so selections on the hidden tab still show in the Send label and are still
    // sent.
    val selectedCount = selected.size + selectedGroups.size

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Send to...")
                        // Labels starting with "[" get no 💬 prefix and up to 50 characters; all
                        // others get the prefix and at most 40.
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
                                    // Shows a line such as "3 of 5 sent" and disables both buttons
                                    // from then on.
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
                // The bar shows sent divided by total, so 2 of 4 gives 0.5. A missing pair or a
                // total of 0 gives 0 rather than dividing by zero.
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

            // The spinner takes precedence over the empty messages. Those messages check the
            // filtered lists, so a search with no match also shows "No chats yet" or "No groups
            // yet".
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
                        // Rows are keyed by username, so they keep their identity when filtering
                        // changes the list.
                        items(filteredChats, key = { it.username }, contentType = { "c" }) { chat ->
                            val isSelected = chat.username in selected
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Tapping a row toggles its selection, while the checkbox
                                        // sets whatever state it reports.
                                        selected = if (isSelected) selected - chat.username
                                        else selected + chat.username
                                    }
                                    .padding(horizontal = 16.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                AvatarView(chat.avatar, chat.avatarPhotoUrl, chat.displayName, size = 40.dp)
                                Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        chat.displayName ?: chat.username,
                                        style = MaterialTheme.typography.bodyLarge,
                                        maxLines = 1
                                    )
                                    // The @username line appears only when a display name is shown
                                    // above it.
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
                        // Rows are keyed by group id.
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
                                    // A blank group name falls back to the group id.
                                    Text(
                                        group.name.ifBlank { group.groupId },
                                        style = MaterialTheme.typography.bodyLarge,
                                        maxLines = 1
                                    )
                                    // For example, 1 gives "1 member", while 0 gives "0 members"
                                    // and 3 gives "3 members".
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
