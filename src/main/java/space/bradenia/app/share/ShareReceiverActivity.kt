package space.bradenia.app.share

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import space.bradenia.app.BradeniaApplication
import space.bradenia.app.MainActivity
import space.bradenia.app.crypto.BradeniaCrypto
import space.bradenia.app.data.ChatRepository
import space.bradenia.app.data.GroupChatRepository
import space.bradenia.app.data.SessionManager
import space.bradenia.app.media.ImageCompressor
import space.bradenia.app.robot.PrabhV1Robot
import space.bradenia.app.security.AppLockManager
import space.bradenia.app.ui.theme.BradeniaTheme
import java.io.File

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
        // Without a session, MainActivity is told to set up a profile and the shared content is
        // not kept.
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
        val sharedUris: List<Uri> = when (intent.action) {
            Intent.ACTION_SEND_MULTIPLE -> {
                val list = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
                }
                list?.filterNotNull() ?: emptyList()
            }
            else -> {
                val single = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_STREAM)
                }
                listOfNotNull(single)
            }
        }.filter { isExternalShareUri(it) }
        val intentMime = intent.type ?: "*/*"

        sharedUris.forEach { u ->
            try {
                // Not every grant can be persisted, so failures are ignored and reading relies on
                // the grant delivered with the intent.
                contentResolver.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: Exception) { }
        }

        val previewLabel = when {
            sharedUris.isNotEmpty() ->
                if (sharedUris.size == 1) queryFileName(sharedUris[0]) ?: "1 file"
                else "${sharedUris.size} files"
            // The preview is capped at 80 characters.
            !sharedText.isNullOrBlank() -> sharedText.take(80)
            else -> "Shared content"
        }
        // Any image URI marks the whole share as an image, even when other files are not images.
        val isImage = intentMime.startsWith("image/") ||
            sharedUris.any { (contentResolver.getType(it) ?: "").startsWith("image/") }

        setContent {
            BradeniaTheme {
                SharePickerScreen(
                    previewLabel = previewLabel,
                    isImage = isImage,
                    onConfirm = { targets, _, _ ->
                        val first = targets.firstOrNull()
                        val app = applicationContext as BradeniaApplication
                        app.appScope.launch {
                            try {
                                sendToManyBlocking(targets, sharedText, sharedUris, intentMime)
                            } catch (e: Exception) {
                                PrabhV1Robot.logError(
                                    applicationContext,
                                    "os_share",
                                    e.message ?: "share failed",
                                    "share"
                                )
                            }
                        }
                        when {
                            // Only the first target is opened. With no targets nothing is opened,
                            // but the toast still shows and the activity still finishes.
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
                        Toast.makeText(this, "Sending…", Toast.LENGTH_SHORT).show()
                        finish()
                    },
                    onCancel = { finish() }
                )
            }
        }
    }

    private data class Prepared(
        val bytes: ByteArray,
        val fileName: String,
        val mime: String
    )

    /**
     * Sends the shared files (or, when there are none, the shared text) to every target
     * and logs a summary when any target failed.
     */
    private suspend fun sendToManyBlocking(
        targets: List<Pair<String, Boolean>>,
        sharedText: String?,
        sharedUris: List<Uri>,
        intentMime: String
    ) {
        val app = applicationContext as BradeniaApplication
        val repo = ChatRepository(applicationContext, app.database)
        val groupRepo = GroupChatRepository(applicationContext, app.database)
        /**
         * If the session is gone by now, nothing is sent and nothing is logged.
         */
        val myUsername = SessionManager.getUsername(applicationContext) ?: return
        val token = SessionManager.getToken(applicationContext) ?: return

        val prepared: List<Prepared> = withContext(Dispatchers.IO) {
            sharedUris.mapNotNull { uri -> prepareOne(uri, intentMime) }
        }
        /**
         * Files were shared but none could be read. The shared text is not sent as a fallback.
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

        var ok = 0
        var fail = 0
        for ((id, isGroup) in targets) {
            val targetOk = try {
                when {
                    // Files take precedence, so any shared text is dropped when at least one file
                    // was prepared.
                    prepared.isNotEmpty() -> {
                        var allOk = true
                        for (p in prepared) {
                            val sent = sendPrepared(repo, groupRepo, myUsername, token, id, isGroup, p)
                            // A failed file gets one more attempt, and the remaining files are
                            // still sent. The target counts as ok only if every file eventually
                            // succeeds.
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
         * Only failures produce a log entry; a fully successful share is silent.
         */
        if (fail > 0) {
            PrabhV1Robot.logError(
                applicationContext,
                "os_share",
                "Share ok=$ok fail=$fail",
                "share"
            )
        }
    }

    private suspend fun sendPrepared(
        repo: ChatRepository,
        groupRepo: GroupChatRepository,
        myUsername: String,
        token: String,
        id: String,
        isGroup: Boolean,
        p: Prepared
    ): Boolean {
        // Exceptions become false so the caller's single retry still applies.
        return try {
            if (isGroup) {
                val key = BradeniaCrypto.ensureIdentityKeyPair().private
                when (
                    groupRepo.sendGroupMediaMessage(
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
                    is GroupChatRepository.MediaSendResult.Failure -> false
                }
            } else {
                when (
                    repo.sendMediaMessage(
                        myUsername,
                        id,
                        p.bytes,
                        p.fileName,
                        p.mime,
                        token
                    )
                ) {
                    is ChatRepository.MediaSendResult.Success -> true
                    is ChatRepository.MediaSendResult.Failure -> false
                }
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun prepareOne(uri: Uri, intentMime: String): Prepared? {
        return try {
            val resolvedMime = contentResolver.getType(uri)
                ?: intentMime.takeIf { it != "*/*" && it.isNotBlank() }
                ?: "application/octet-stream"
            val baseName = queryFileName(uri) ?: if (resolvedMime.startsWith("image/")) "shared.jpg" else "shared.bin"

            if (resolvedMime.startsWith("image/")) {
                // When compression returns null or no bytes, the image falls through and is sent
                // raw with its original MIME type.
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
            if (bytes.isEmpty()) return null
            Prepared(bytes, baseName, resolvedMime)
        } catch (_: Exception) {
            // Any read error drops just this file; the other files are still prepared.
            null
        }
    }

    /**
     * Accepts content URIs served by other apps and file URIs outside this app's data folders.
     */
    private fun isExternalShareUri(uri: Uri): Boolean {
        return try {
            when (uri.scheme?.lowercase()) {
                ContentResolver.SCHEME_CONTENT -> {
                    // The authority may carry a user-info prefix ("user@host"), so only the part
                    // after the last '@' is looked up. URIs served by this app's own providers are
                    // rejected; an authority that resolves to no provider is still accepted.
                    val authority = uri.authority?.substringAfterLast('@') ?: return false
                    val provider = packageManager.resolveContentProvider(authority, 0)
                    provider == null || provider.packageName != packageName
                }
                ContentResolver.SCHEME_FILE -> {
                    val path = uri.path ?: return false
                    // The canonical path resolves ".." segments and symlinks before the prefix
                    // check, so a path that only appears to be outside the data folders is still
                    // rejected.
                    val canonical = File(path).canonicalPath
                    val ownDirs = listOfNotNull(
                        applicationInfo.dataDir,
                        if (Build.VERSION.SDK_INT >= 24) applicationInfo.deviceProtectedDataDir else null
                    ).map { File(it).canonicalPath }
                    // Matches the folder itself or anything below it; the separator keeps a
                    // sibling such as "<dataDir>2" from counting as inside.
                    ownDirs.none { canonical == it || canonical.startsWith(it + File.separator) }
                }
                else -> false
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun queryFileName(uri: Uri): String? {
        return try {
            contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    val idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    // Returns null when the provider has no display-name column or returns no
                    // rows.
                    if (idx >= 0 && cursor.moveToFirst()) cursor.getString(idx) else null
                }
        } catch (_: Exception) { null }
    }
}
