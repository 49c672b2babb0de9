/*
 * Fetches a message's encrypted media, decrypts it with AES-GCM using the key, IV and tag stored
 * on the MessageEntity, caches the plaintext in the app cache directory and opens it.
 * decryptToCacheFile does the core work. It first reuses a valid localMediaPath or cache file.
 * Otherwise it fetches ciphertext through ApiClient, either from a returned download URL or as
 * base64, then decrypts it, validates it and moves it into place through a temp file.
 * isValidCachedMedia is the one check used for both reused files and fresh plaintext.
 * forceRedownload clears the cache files before running the same path, and downloadDecryptAndOpen
 * passes its result to openLocalFile.
 */
package space.bradenia.app.media

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.OkHttpClient
import okhttp3.Request
import space.bradenia.app.data.local.entity.MessageEntity
import space.bradenia.app.network.ApiClient
import space.bradenia.app.ui.DocumentViewerActivity
import space.bradenia.app.ui.ImageViewerActivity

object MediaFileOpener {

    /**
     * Null type or MIME counts as an empty string. A missing or empty file is always rejected.
     * Images must decode to a positive size, voice or audio needs at least 200 bytes, and anything
     * else needs at least 32.
     */
    fun isValidCachedMedia(file: File, mimeType: String?, messageType: String?): Boolean {
        if (!file.exists() || file.length() <= 0L) return false
        val type = (messageType ?: "").lowercase()
        val mime = (mimeType ?: "").lowercase()
        // A "stego" message is checked as a bitmap, the same as any image.
        val isImage = type == "image" || type == "stego" || mime.startsWith("image/")
        if (isImage) {
            // Images must decode to non-zero bounds to count as valid.
            return try {
                // inJustDecodeBounds reads only the header dimensions without allocating pixels.
                // If the file cannot be decoded, outWidth and outHeight do not come out positive,
                // so the result is false.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.absolutePath, opts)
                opts.outWidth > 0 && opts.outHeight > 0
            } catch (_: Exception) { false }
        }
        if (type == "voice" || mime.startsWith("audio/")) {
            return file.length() >= 200L
        }
        return file.length() >= 32L
    }

    /**
     * Images and PDF or Word files open in the app's own viewer activities, which receive the
     * absolute path. Everything else goes to a system chooser through a FileProvider URI. A
     * missing or empty file is ignored, and a failure to start an activity is swallowed.
     */
    fun openLocalFile(context: Context, file: File, mimeType: String?, fileName: String?) {
        if (!file.exists() || file.length() <= 0L) return
        val mime = mimeType ?: ""
        val name = fileName ?: file.name
        val lower = name.lowercase()
        // An explicit MIME type wins. Otherwise the name decides: "Scan.PDF" lowercases to ".pdf"
        // and gives "application/pdf".
        val resolvedMime = if (mime.isNotBlank()) mime else guessMime(name)

        // The image test runs first, so a file that passes both tests, such as MIME "image/png"
        // named "x.pdf", opens in the image viewer.
        val isImage = resolvedMime.startsWith("image/") ||
                lower.endsWith(".png") || lower.endsWith(".jpg") ||
                lower.endsWith(".jpeg") || lower.endsWith(".webp") ||
                lower.endsWith(".gif")
        val isDocument = resolvedMime == "application/pdf" ||
                lower.endsWith(".pdf") || lower.endsWith(".docx") ||
                lower.endsWith(".doc") ||
                resolvedMime.contains("word") || resolvedMime.contains("officedocument.word")

        if (isImage) {
            val intent = Intent(context, ImageViewerActivity::class.java).apply {
                putExtra("path", file.absolutePath)
                putExtra("title", name)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try { context.startActivity(intent) } catch (_: Exception) {}
            return
        }

        if (isDocument) {
            val intent = Intent(context, DocumentViewerActivity::class.java).apply {
                putExtra("path", file.absolutePath)
                putExtra("title", name)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try { context.startActivity(intent) } catch (_: Exception) {}
            return
        }

        // The authority must match a provider declared as "<package>.fileprovider", and the file
        // must be under a path that provider exposes, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, resolvedMime)
            // The read grant lets the external app open the content URI. NEW_TASK is needed
            // because context may not be an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try { context.startActivity(Intent.createChooser(intent, "Open with")) } catch (_: Exception) {}
    }

    private fun guessMime(name: String): String {
        val lower = name.lowercase()
        return when {
            lower.endsWith(".png") -> "image/png"
            lower.endsWith(".jpg") || lower.endsWith(".jpeg") -> "image/jpeg"
            lower.endsWith(".webp") -> "image/webp"
            lower.endsWith(".3gp") || lower.endsWith(".amr") -> "audio/3gpp"
            lower.endsWith(".mp4") -> "video/mp4"
            lower.endsWith(".pdf") -> "application/pdf"
            else -> "*/*"
        }
    }

    /**
     * The extension is part of the cache file name, so a message keeps the same file while its
     * type and MIME stay the same. Order matters. Voice and audio map to 3gp. "stego" or exact
     * "image/png" maps to png. Other images use MIME substrings: "image/webp" gives webp, and
     * anything unmatched gives jpg. Then video is checked. "application/pdf" falls through to
     * MimeTypeMap and gives "pdf". An unknown MIME with fileName "a.xyz" gives "xyz", and with no
     * name it gives "bin".
     */
    private fun extensionFor(message: MessageEntity): String {
        val type = (message.messageType ?: "").lowercase()
        val mime = (message.mimeType ?: "").lowercase()
        return when {
            type == "voice" -> "3gp"
            mime.startsWith("audio/") -> "3gp"
            type == "stego" || mime == "image/png" -> "png"
            type == "image" || mime.startsWith("image/") -> when {
                mime.contains("png") -> "png"
                mime.contains("webp") -> "webp"
                else -> "jpg"
            }
            type == "video" || mime.startsWith("video/") -> "mp4"
            else -> MimeTypeMap.getSingleton().getExtensionFromMimeType(message.mimeType)
                ?: message.fileName?.substringAfterLast('.', "")?.takeIf { it.isNotBlank() }
                ?: "bin"
        }
    }

    /**
     * Returns a validated plaintext file, or null if key material is missing, no bytes arrive,
     * base64 is malformed, decryption fails, validation fails or the write fails. The OkHttp
     * execute call and the file writes block the thread this runs on.
     */
    suspend fun decryptToCacheFile(
        context: Context,
        mediaPath: String,
        token: String,
        message: MessageEntity
    ): File? {
        // A stored localMediaPath is preferred. If that file exists but fails validation, it is
        // deleted and lookup moves on to the cache file.
        message.localMediaPath?.let { path ->
            val f = File(path)
            if (f.exists() && f.length() > 0L) {
                if (isValidCachedMedia(f, message.mimeType, message.messageType)) return f
                Log.w("MediaFileOpener", "discarding corrupt localMediaPath for ${message.id}")
                try { f.delete() } catch (_: Exception) {}
            }
        }

        val ext = extensionFor(message)
        val cacheFile = File(context.cacheDir, "media_${message.id}.$ext")
        if (cacheFile.exists() && cacheFile.length() > 0L) {
            if (isValidCachedMedia(cacheFile, message.mimeType, message.messageType)) return cacheFile
            Log.w("MediaFileOpener", "discarding corrupt cache for ${message.id}, re-downloading")
            try { cacheFile.delete() } catch (_: Exception) {}
        }

        val msgKeyB64 = message.msgKeyB64
        val ivB64 = message.ivB64
        val authTagB64 = message.authTagB64
        // All three fields must be present before any network call is made. The log records only
        // which fields are present, never their values.
        if (msgKeyB64.isNullOrBlank() || ivB64.isNullOrBlank() || authTagB64.isNullOrBlank()) {
            Log.w("MediaFileOpener", "missing key material id=${message.id} type=${message.messageType} key=${!msgKeyB64.isNullOrBlank()} iv=${!ivB64.isNullOrBlank()} tag=${!authTagB64.isNullOrBlank()}")
            return null
        }

        var encryptedBytes: ByteArray? = null

        // First try a signed download URL, then fall back to the base64 proxy.
        try {
            // The outer catch covers ApiClient failures and the inner catch covers OkHttp
            // failures. A non-2xx response leaves encryptedBytes null, which triggers the base64
            // fallback below.
            val urlRes = ApiClient.call("getMediaDownloadUrl", mapOf("mediaPath" to mediaPath), token)
            if (urlRes.optBoolean("ok", false)) {
                val downloadUrl = urlRes.optString("downloadUrl", "")
                if (downloadUrl.isNotBlank()) {
                    try {
                        // A new client is built on each call, with a 20 s connect timeout and a 60
                        // s read timeout.
                        val client = OkHttpClient.Builder()
                            .connectTimeout(20, TimeUnit.SECONDS)
                            .readTimeout(60, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true)
                            .build()
                        client.newCall(Request.Builder().url(downloadUrl).get().build()).execute().use { resp ->
                            if (resp.isSuccessful) encryptedBytes = resp.body?.bytes()
                        }
                    } catch (e: Exception) {
                        Log.w("MediaFileOpener", "signed URL download failed: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("MediaFileOpener", "getMediaDownloadUrl threw: ${e.message}")
        }

        // The base64 route runs when the URL route gave no bytes or an empty body.
        if (encryptedBytes == null || encryptedBytes!!.isEmpty()) {
            try {
                val b64Res = ApiClient.call("downloadMediaBase64", mapOf("mediaPath" to mediaPath), token)
                if (b64Res.optBoolean("ok", false)) {
                    val content = b64Res.optString("contentBase64", "")
                    if (content.isNotBlank()) {
                        // DEFAULT decoding is tried first and NO_WRAP second. If both throw,
                        // encryptedBytes becomes null and the function returns null below.
                        encryptedBytes = try {
                            Base64.decode(content, Base64.DEFAULT)
                        } catch (e: Exception) {
                            try { Base64.decode(content, Base64.NO_WRAP) } catch (e2: Exception) { null }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w("MediaFileOpener", "downloadMediaBase64 threw: ${e.message}")
            }
        }

        // encryptedBytes is a var assigned inside a lambda, so it cannot be smart-cast. The local
        // val allows a non-null check.
        val encrypted = encryptedBytes
        if (encrypted == null || encrypted.isEmpty()) {
            Log.e("MediaFileOpener", "no encrypted bytes for ${message.id} path=$mediaPath")
            return null
        }

        // A value that fails to decode returns null from the whole function.
        val msgKey = try { decodeBase64(msgKeyB64) } catch (_: Exception) { return null }
        val iv = try { decodeBase64(ivB64) } catch (_: Exception) { return null }
        val authTag = try { decodeBase64(authTagB64) } catch (_: Exception) { return null }

        // Empty decoded values are rejected before they reach the cipher.
        if (msgKey.isEmpty() || iv.isEmpty() || authTag.isEmpty()) return null

        // Retry without the separate tag in case it is already appended to the ciphertext.
        val plaintext = decryptGcm(msgKey, iv, encrypted, authTag)
            ?: decryptGcm(msgKey, iv, encrypted, null)
        // Reaching this point means both the separate-tag attempt and the appended-tag attempt
        // failed. The log records only sizes.
        if (plaintext == null) {
            Log.e("MediaFileOpener", "AES-GCM decrypt failed id=${message.id} type=${message.messageType} encLen=${encrypted.size} tagLen=${authTag.size}")
            return null
        }

        // Plaintext is written to a .tmp file and validated before it replaces cacheFile. Content
        // that fails validation is deleted and never stored under the cache name.
        return try {
            val tmp = File(context.cacheDir, "media_${message.id}.$ext.tmp")
            if (tmp.exists()) try { tmp.delete() } catch (_: Exception) {}
            tmp.writeBytes(plaintext)
            if (!isValidCachedMedia(tmp, message.mimeType, message.messageType)) {
                Log.e("MediaFileOpener", "decrypted media failed validity check id=${message.id} type=${message.messageType} len=${plaintext.size}")
                try { tmp.delete() } catch (_: Exception) {}
                return null
            }
            if (cacheFile.exists()) try { cacheFile.delete() } catch (_: Exception) {}
            // If renameTo returns false, the bytes are copied into cacheFile and tmp is deleted.
            // Both branches return cacheFile.
            if (tmp.renameTo(cacheFile)) {
                cacheFile
            } else {
                cacheFile.writeBytes(tmp.readBytes())
                try { tmp.delete() } catch (_: Exception) {}
                cacheFile
            }
        } catch (e: Exception) {
            Log.e("MediaFileOpener", "cache write failed for ${message.id}: ${e.message}")
            null
        }
    }

    /**
     * NO_WRAP is tried first, then DEFAULT. If the second decode also throws, the exception
     * reaches the caller's try.
     */
    private fun decodeBase64(s: String): ByteArray =
        try { Base64.decode(s, Base64.NO_WRAP) } catch (_: Exception) { Base64.decode(s, Base64.DEFAULT) }

    /**
     * Returns null on any cipher error, including a tag mismatch. Java's GCM expects the tag
     * appended to the ciphertext, so a supplied tag is concatenated onto it. A null tag means the
     * ciphertext is assumed to already end with its 128-bit tag.
     */
    private fun decryptGcm(key: ByteArray, iv: ByteArray, ciphertext: ByteArray, authTag: ByteArray?): ByteArray? {
        return try {
            val combined = if (authTag != null && authTag.isNotEmpty()) ciphertext + authTag else ciphertext
            // Normalize the key to 32 bytes: keep the last 32 or left-pad with zeros.
            val k = when {
                key.size == 32 -> key
                // For example, a 48-byte key keeps bytes 16 to 47, and a 16-byte key gets 16 zero
                // bytes in front.
                key.size > 32 -> key.copyOfRange(key.size - 32, key.size)
                else -> ByteArray(32 - key.size) + key
            }
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(k, "AES"), GCMParameterSpec(128, iv))
            }.doFinal(combined)
        } catch (_: Exception) { null }
    }

    /**
     * Deletes the cache file and the .tmp file under the current extension, then reruns
     * decryptToCacheFile. localMediaPath is not cleared, so a valid file at that path is still
     * returned.
     */
    suspend fun forceRedownload(
        context: Context,
        mediaPath: String,
        token: String,
        message: MessageEntity
    ): File? {
        try {
            val ext = extensionFor(message)
            // File.delete returns false for a missing file rather than throwing.
            File(context.cacheDir, "media_${message.id}.$ext").delete()
            File(context.cacheDir, "media_${message.id}.$ext.tmp").delete()
        } catch (_: Exception) {}
        return decryptToCacheFile(context, mediaPath, token, message)
    }

    /**
     * When decryption returns null, nothing is opened and the function returns with no signal to
     * the caller.
     */
    suspend fun downloadDecryptAndOpen(
        context: Context,
        mediaPath: String,
        token: String,
        message: MessageEntity
    ) {
        val cacheFile = decryptToCacheFile(context, mediaPath, token, message) ?: return
        openLocalFile(context, cacheFile, message.mimeType, message.fileName)
    }
}
