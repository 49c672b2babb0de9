/*
 * Loads the signed-in user's profile, or another user's, from the API and changes profile
 * settings, each call first needing a session token from SessionManager or failing with
 * "not_logged_in". Only the user's own profile is copied into SharedPreferences, and that copy is
 * returned when the server answers not-ok or the call throws. An avatar photo upload compresses
 * and strips the image, tries a base64 upload through the API, and otherwise asks for an upload
 * URL, PUTs the bytes there and confirms the path. Both successful upload paths end by fetching
 * the own profile again.
 */
package space.bradenia.app.data

import android.content.Context

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import space.bradenia.app.media.ImageCompressor
import space.bradenia.app.network.ApiClient

object ProfileRepository {

    /**
     * "letter" is also the avatar used when the server response or the cache has none.
     */
    val PRESET_AVATARS = listOf(
        "letter", "rocket", "flower", "plane", "star",
        "heart", "bolt", "moon", "sun", "cloud",
        "flame", "leaf", "paw", "ghost", "crown",
        "diamond", "anchor", "feather", "camera", "music",
        "gamepad", "coffee", "cat", "fish", "bird",
        "tree", "mountain", "wave"
    )

    /**
     * A null username means the caller's own profile, and only that case reads or writes the
     * offline cache.
     */
    suspend fun getProfile(context: Context, username: String? = null): ProfileResult {
        val token = SessionManager.getToken(context)
            ?: return ProfileResult.Failure("not_logged_in")

        val params = if (username != null) mapOf("username" to username) else emptyMap()

        return try {
            val response = ApiClient.call("getProfile", params, token)
            // For the own profile, a not-ok answer still returns Success with the cached copy when
            // one exists, so the caller sees stale data instead of the server's error.
            if (!response.optBoolean("ok", false)) {
                if (username == null) {
                    loadCachedOwnProfile(context)?.let { return ProfileResult.Success(it) }
                }
                return ProfileResult.Failure(response.optString("error", "unknown_error"))
            }
            // getJSONObject and getString throw when "profile" or "username" is missing, and that
            // lands in the catch below, which reports "offline".
            val p = response.getJSONObject("profile")
            // If displayName is missing, username is used instead. avatarPhotoUrl is checked with
            // isNull first so an explicit JSON null becomes Kotlin null, not a string.
            val profile = UserProfile(
                username = p.getString("username"),
                avatar = p.optString("avatar", "letter"),
                displayName = p.optString("displayName", p.getString("username")),
                tier = p.optString("tier", "free"),
                discoverable = p.optBoolean("discoverable", false),
                hasKeyBackup = p.optBoolean("hasKeyBackup", false),
                avatarPhotoUrl = if (p.isNull("avatarPhotoUrl")) null
                else p.optString("avatarPhotoUrl", null)
            )
            // Cache own profile for offline fallback
            if (username == null) cacheOwnProfile(context, profile)
            ProfileResult.Success(profile)
        } catch (e: Exception) {
            // Offline: fall back to last cached own profile.
            if (username == null) {
                // The same cache fallback as above, here for network errors and parse errors
                // alike.
                loadCachedOwnProfile(context)?.let { return ProfileResult.Success(it) }
            }
            ProfileResult.Failure("offline")
        }
    }

    /**
     * There is no try block here, so exceptions from ApiClient.call reach the caller. The cached
     * profile is not updated until the next successful getProfile.
     */
    suspend fun setDisplayName(context: Context, displayName: String): SimpleResult {
        val token = SessionManager.getToken(context)
            ?: return SimpleResult.Failure("not_logged_in")
        val response = ApiClient.call("setDisplayName", mapOf("displayName" to displayName), token)
        return if (response.optBoolean("ok", false)) SimpleResult.Success
        else SimpleResult.Failure(response.optString("error", "unknown_error"))
    }

    /**
     * Any rejected key comes back only as the server's error string.
     */
    suspend fun setPresetAvatar(context: Context, avatarKey: String): SimpleResult {
        val token = SessionManager.getToken(context)
            ?: return SimpleResult.Failure("not_logged_in")
        val response = ApiClient.call("setAvatar", mapOf("avatar" to avatarKey), token)
        return if (response.optBoolean("ok", false)) SimpleResult.Success
        else SimpleResult.Failure(response.optString("error", "unknown_error"))
    }

    suspend fun setDiscoverable(context: Context, discoverable: Boolean): SimpleResult {
        val token = SessionManager.getToken(context)
            ?: return SimpleResult.Failure("not_logged_in")
        val response = ApiClient.call("setDiscoverable", mapOf("discoverable" to discoverable), token)
        return if (response.optBoolean("ok", false)) SimpleResult.Success
        else SimpleResult.Failure(response.optString("error", "unknown_error"))
    }

    /**
     * Avatar photo upload: tries the base64 proxy upload first, then falls back to
     *  1. getAvatarUploadUrl  →  {path, uploadUrl, token}
     *  2. PUT bytes to uploadUrl (Bearer token when one is returned)
     *  3. confirmAvatarPhoto  →  confirms the uploaded path
     */
    suspend fun uploadAvatarPhoto(
        context: Context,
        bytes: ByteArray,
        mimeType: String
    ): ProfileResult {
        val token = SessionManager.getToken(context)
            ?: return ProfileResult.Failure("not_logged_in")

        // A null result from the compressor is reported as "invalid_size" before any network call.
        val compressed = ImageCompressor.compressBytesForAvatar(bytes)
            ?: return ProfileResult.Failure("invalid_size")

        // Strip EXIF metadata on-device before upload.
        val safeBytes = space.bradenia.app.media.ExifStripper.strip(compressed)
        // Every upload step declares image/jpeg for the stripped bytes, whatever the caller
        // passed.
        val safeMime = "image/jpeg"

        // Proxy upload first
        val b64 = android.util.Base64.encodeToString(
            safeBytes, android.util.Base64.NO_WRAP
        )
        // sizeBytes is the length of the raw bytes, not the base64 text, which is about a third
        // longer, for example 30000 bytes gives 40000 characters.
        val proxyUp = ApiClient.call(
            "uploadAvatarBase64",
            mapOf(
                "mimeType" to safeMime,
                "sizeBytes" to safeBytes.size,
                "contentBase64" to b64
            ),
            token
        )
        // Fetching the own profile again returns the new avatarPhotoUrl and refreshes the cache.
        if (proxyUp.optBoolean("ok", false)) {
            return getProfile(context)
        }

        // Fallback: direct storage upload flow.
        val urlResponse = ApiClient.call(
            "getAvatarUploadUrl",
            mapOf("mimeType" to safeMime, "sizeBytes" to safeBytes.size),
            token
        )
        // The reported error is the upload-URL step's own error if present, otherwise the earlier
        // proxy error, otherwise "unknown_error".
        if (!urlResponse.optBoolean("ok", false)) {
            return ProfileResult.Failure(
                urlResponse.optString("error", proxyUp.optString("error", "unknown_error"))
            )
        }

        val path         = urlResponse.getString("path")
        val uploadUrl    = urlResponse.getString("uploadUrl")
        // This is null when the response has no token, and uploadBytes then sends no Authorization
        // header.
        val uploadToken  = urlResponse.optString("token", null)

        // 2. Direct PUT to storage
        val uploaded = uploadBytes(uploadUrl, safeBytes, safeMime, uploadToken)
        // Any PUT failure collapses to "upload_failed". The status code or exception goes only to
        // the log.
        if (!uploaded) return ProfileResult.Failure("upload_failed")

        // 3. Confirm the uploaded path
        val confirm = ApiClient.call("confirmAvatarPhoto", mapOf("path" to path), token)
        if (!confirm.optBoolean("ok", false)) {
            return ProfileResult.Failure(confirm.optString("error", "unknown_error"))
        }

        // As in the proxy case, the result reflects the confirmed photo.
        return getProfile(context)
    }

    // ── Raw bytes PUT ──────────────────────────────────────────────────────────

    private fun uploadBytes(
        uploadUrl: String,
        bytes: ByteArray,
        mimeType: String,
        uploadToken: String? = null
    ): Boolean {
        return try {
            // A new client is built for each upload with a 60000 ms connect, 120000 ms write and
            // 60000 ms read timeout, giving a slow large write more time than the other phases.
            val client = okhttp3.OkHttpClient.Builder()
                .connectTimeout(java.util.concurrent.TimeUnit.SECONDS.toMillis(60), java.util.concurrent.TimeUnit.MILLISECONDS)
                .writeTimeout(java.util.concurrent.TimeUnit.SECONDS.toMillis(120), java.util.concurrent.TimeUnit.MILLISECONDS)
                .readTimeout(java.util.concurrent.TimeUnit.SECONDS.toMillis(60), java.util.concurrent.TimeUnit.MILLISECONDS)
                .build()
            
            val body = bytes.toRequestBody(mimeType.toMediaType())
            
            val reqBuilder = okhttp3.Request.Builder()
                .url(uploadUrl)
                .put(body)
                .header("Content-Type", mimeType)
                .header("x-upsert", "true")
                
            // A blank token is treated like a null one, so no empty Bearer header is sent.
            if (uploadToken != null && !uploadToken.isBlank()) {
                reqBuilder.header("Authorization", "Bearer $uploadToken")
            }
            
            // use closes the response. The result is isSuccessful, which is true only for 2xx
            // codes, and any other code is logged before false is returned.
            client.newCall(reqBuilder.build()).execute().use { response ->
                if (!response.isSuccessful) {
                    android.util.Log.e("ProfileRepository", "avatar upload code=${response.code}")
                }
                response.isSuccessful
            }
        } catch (e: Exception) {
            android.util.Log.e("ProfileRepository", "avatar upload fail", e)
            // Bad URLs, timeouts and I/O errors all end here as false rather than propagating.
            false
        }
    }

    // ── Cache helpers ──────────────────────────────────────────────────────────

    private const val CACHE_PREFS = "bradenia_profile_cache"

    /**
     * apply writes asynchronously, and any exception is swallowed so caching can never turn a
     * successful getProfile into a failure.
     */
    private fun cacheOwnProfile(context: Context, profile: UserProfile) {
        try {
            // A null avatarPhotoUrl is stored as an empty string, which loadCachedOwnProfile turns
            // back into null.
            context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE).edit()
                .putString("username",        profile.username)
                .putString("avatar",          profile.avatar)
                .putString("displayName",     profile.displayName)
                .putString("tier",            profile.tier)
                .putBoolean("discoverable",   profile.discoverable)
                .putBoolean("hasKeyBackup",   profile.hasKeyBackup)
                .putString("avatarPhotoUrl",  profile.avatarPhotoUrl ?: "")
                .apply()
        } catch (e: Exception) {
        }
    }

    private fun loadCachedOwnProfile(context: Context): UserProfile? {
        return try {
            val prefs = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
            // A stored username is what shows that a cache exists. Without it nothing is returned,
            // so a first offline launch gets "offline".
            val username = prefs.getString("username", null) ?: return null
            UserProfile(
                username       = username,
                avatar         = prefs.getString("avatar", "letter") ?: "letter",
                displayName    = prefs.getString("displayName", username) ?: username,
                tier           = prefs.getString("tier", "free") ?: "free",
                discoverable   = prefs.getBoolean("discoverable", false),
                hasKeyBackup   = prefs.getBoolean("hasKeyBackup", false),
                avatarPhotoUrl = prefs.getString("avatarPhotoUrl", null)?.takeIf { it.isNotBlank() }
            )
        } catch (e: Exception) {
            // A failure while reading preferences counts as having no cache.
            null
        }
    }
}
