/*
 * Stand-in server actions for the profile: reading it, display name, preset avatar, profile
 * photo (base64 upload, or an upload address plus confirm; at most 2 photo changes a day, 60 KB,
 * JPEG/PNG/WebP; the avatar key is then "photo", and choosing a preset drops the photo),
 * discoverability, message-retention choice and the "my data" export.
 */
package stubserver

import java.time.Instant
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object ProfileActions : StubActions {

    private const val MAX_PHOTO_BYTES = 60 * 1024
    private const val PHOTO_CHANGES_PER_DAY = 2
    private const val DAY_MS = 24 * 60 * 60 * 1000L
    private val PHOTO_TYPES = setOf("image/jpeg", "image/png", "image/webp")

    /** Photo change times per user id. */
    private class ProfileState {
        val photoChanges = HashMap<String, MutableList<Long>>()
    }

    private fun iso(time: Long) = if (time > 0) Instant.ofEpochMilli(time).toString() else ""

    fun profileJson(server: StubServer, user: StubUser, own: Boolean): JSONObject = JSONObject()
        .put("username", user.username)
        .put("avatar", user.avatar)
        .put("displayName", user.displayName)
        .put("avatarPhotoUrl", user.avatarPhotoPath?.let { server.fileUrl(it) } ?: JSONObject.NULL)
        .apply {
            if (own) {
                put("tier", user.tier)
                put("discoverable", user.discoverable)
                put("hasKeyBackup", !user.wrappedKey.isNullOrBlank())
            }
        }

    /** The error that refuses a new photo of [mimeType] and [size] bytes, or null. */
    private fun photoRefusal(call: ActionCall, me: StubUser, mimeType: String, size: Int): String? {
        val since = call.state.now() - DAY_MS
        val changes = call.state.area("Profile") { ProfileState() }.photoChanges[me.id].orEmpty()
        return when {
            mimeType !in PHOTO_TYPES -> "invalid_media_type"
            size <= 0 || size > MAX_PHOTO_BYTES -> "invalid_size"
            changes.count { it > since } >= PHOTO_CHANGES_PER_DAY -> "avatar_change_limit_reached"
            else -> null
        }
    }

    private fun setPhoto(call: ActionCall, me: StubUser, path: String) {
        me.avatarPhotoPath?.let { if (it != path) call.state.files.remove(it) }
        me.avatarPhotoPath = path
        // The app draws the photo for the avatar key "photo".
        me.avatar = "photo"
        call.state.area("Profile") { ProfileState() }.photoChanges.getOrPut(me.id) { ArrayList() } += call.state.now()
    }

    private fun newPhotoPath(call: ActionCall, me: StubUser, mimeType: String) =
        "avatars/${me.id}/${call.state.randomId(8)}." + mimeType.substringAfter('/').replace("jpeg", "jpg")

    override fun register(routes: Routes) {
        routes.signedIn("getProfile") { call, me ->
            val asked = call.string("username").trim().lowercase()
            if (asked.isEmpty() || asked == me.username) {
                if (me.username == null) return@signedIn fail("no_username")
                return@signedIn ok("profile" to profileJson(call.server, me, own = true))
            }
            val user = call.state.userByUsername(asked) ?: return@signedIn fail("account_not_found")
            ok("profile" to profileJson(call.server, user, own = false))
        }

        routes.signedIn("setDisplayName") { call, me ->
            val name = call.string("displayName").trim()
            when {
                name.isEmpty() -> fail("missing_display_name")
                name.length !in 2..20 -> fail("invalid_display_name")
                else -> {
                    me.displayName = name
                    ok("displayName" to name)
                }
            }
        }

        routes.signedIn("setAvatar") { call, me ->
            val avatar = call.string("avatar").trim()
            if (avatar.isEmpty() || avatar == "photo") return@signedIn fail("invalid_avatar")
            // A preset replaces the photo.
            me.avatarPhotoPath?.let { call.state.files.remove(it) }
            me.avatarPhotoPath = null
            me.avatar = avatar
            ok("avatar" to avatar)
        }

        routes.signedIn("uploadAvatarBase64") { call, me ->
            val mimeType = call.string("mimeType")
            val bytes = try {
                Base64.getDecoder().decode(call.string("contentBase64"))
            } catch (e: IllegalArgumentException) {
                return@signedIn fail("invalid_content")
            }
            photoRefusal(call, me, mimeType, bytes.size)?.let { return@signedIn fail(it) }
            val path = newPhotoPath(call, me, mimeType)
            call.state.files[path] = StoredFile(bytes, mimeType, me.id)
            setPhoto(call, me, path)
            ok("avatarPhotoUrl" to call.server.fileUrl(path))
        }

        routes.signedIn("getAvatarUploadUrl") { call, me ->
            val mimeType = call.string("mimeType")
            photoRefusal(call, me, mimeType, call.int("sizeBytes"))?.let { return@signedIn fail(it) }
            val path = newPhotoPath(call, me, mimeType)
            val (uploadUrl, token) = call.server.uploadGrant(path)
            ok("path" to path, "uploadUrl" to uploadUrl, "token" to token)
        }

        routes.signedIn("confirmAvatarPhoto") { call, me ->
            val path = call.string("path")
            val file = call.state.files[path]
            if (!path.startsWith("avatars/${me.id}/") || file == null) return@signedIn fail("upload_not_found")
            photoRefusal(call, me, file.mimeType.substringBefore(';').trim(), file.bytes.size)?.let {
                call.state.files.remove(path)
                return@signedIn fail(it)
            }
            setPhoto(call, me, path)
            ok("avatarPhotoUrl" to call.server.fileUrl(path))
        }

        routes.signedIn("setDiscoverable") { call, me ->
            me.discoverable = call.bool("discoverable")
            ok("discoverable" to me.discoverable)
        }

        routes.signedIn("setRetentionPreference") { call, me ->
            me.retain = call.bool("retain")
            ok("retain" to me.retain)
        }

        routes.signedIn("getMyData") { call, me ->
            val state = call.state
            val mySessions = state.sessions.values.filter { it.userId == me.id }
            val data = JSONObject()
                .put("note", "Only your account is shown.")
                .put("email", me.email)
                .put("userId", me.id)
                .put("registeredAt", iso(me.createdAt))
                .put("lastSignInAt", iso(me.lastSignInAt))
                .put("emailVerified", true)
                .put("isGoogle", false)
                .put("bradeniaToken", JSONObject()
                    .put("id", call.session!!.deviceId)
                    .put("isBound", true))
                .put("plan", JSONObject()
                    .put("plan", "bradenia_${me.tier}")
                    .put("active", me.tier != "free"))
                .put("profile", JSONObject()
                    .put("avatarUrl", me.avatarPhotoPath?.let { call.server.fileUrl(it) } ?: ""))
                .put("activity", JSONObject().put("sessions", mySessions.size))
                .put("sessions", JSONArray().apply {
                    for (s in mySessions) put(JSONObject()
                        .put("device", s.deviceId)
                        .put("lastActive", iso(s.lastActiveAt))
                        .put("source", "api"))
                })
            call.server.myDataParts(me, data)
            ok("data" to data)
        }
    }
}
