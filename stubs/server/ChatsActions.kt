/*
 * Stand-in server actions for one-to-one chats and their media: the server relays ciphertext
 * (it never sees a key), keeps the encrypted media blobs, lists each user's counterparts and
 * refuses delivery between users where either has blocked the other. Media (chat and group alike)
 * is the Unlimited plan's: a free account's upload is refused with plan_required.
 */
package stubserver

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object ChatsActions : StubActions {

    /** Largest encrypted media blob accepted, in bytes. */
    private const val MAX_MEDIA_BYTES = 25 * 1024 * 1024

    private class RelayedMessage(val id: Long, val fromId: String, val toId: String, val time: String, val body: JSONObject)

    private class ChatsState {
        var nextId = 1L
        val messages = ArrayList<RelayedMessage>()
        /** User id → peer id → id of the last message hidden by deleteConversation. */
        val hiddenUpTo = HashMap<String, HashMap<String, Long>>()
    }

    private fun StubState.chats() = area("Chats") { ChatsState() }

    /** The fields a sender hands over, relayed as they are. */
    private val RELAYED = listOf(
        "messageType", "ciphertext", "iv", "ratchetIndex", "dhPublicKey", "dhStepped",
        "mediaPath", "mimeType", "fileName",
    )

    override fun register(routes: Routes) {
        routes.signedIn("sendMessage") { call, me ->
            val to = call.state.userByUsername(call.string("to")) ?: return@signedIn fail("user_not_found")
            if (to.id == me.id) return@signedIn fail("invalid_recipient")
            if (call.string("ciphertext").isBlank() || call.string("iv").isBlank()) return@signedIn fail("invalid_message")
            if (SocialActions.isBlockedBetween(call.state, me, to)) return@signedIn fail("blocked")
            val body = JSONObject()
            for (key in RELAYED) if (call.params.has(key)) body.put(key, call.params.get(key))
            val chats = call.state.chats()
            val message = RelayedMessage(chats.nextId++, me.id, to.id, Instant.ofEpochMilli(call.state.now()).toString(), body)
            chats.messages += message
            call.server.nudge(to, "message", "from" to me.username)
            ok("id" to message.id.toString(), "time" to message.time)
        }

        routes.signedIn("getMessages") { call, me ->
            val afterId = call.long("afterId")
            val out = JSONArray()
            for (m in call.state.chats().messages) {
                if (m.toId != me.id || m.id <= afterId) continue
                val from = call.state.users[m.fromId]?.username ?: continue
                out.put(JSONObject(m.body.toString()).put("id", m.id).put("from", from).put("time", m.time))
            }
            ok("messages" to out)
        }

        routes.signedIn("getChatList") { call, me ->
            val chats = call.state.chats()
            val hidden = chats.hiddenUpTo[me.id].orEmpty()
            // Newest message per counterpart, newest conversation first.
            val last = LinkedHashMap<String, RelayedMessage>()
            for (m in chats.messages) {
                val peerId = when (me.id) { m.fromId -> m.toId; m.toId -> m.fromId; else -> continue }
                if (m.id <= (hidden[peerId] ?: 0L)) continue
                last[peerId] = m
            }
            val out = JSONArray()
            for ((peerId, m) in last.entries.sortedByDescending { it.value.id }) {
                val peer = call.state.users[peerId] ?: continue
                out.put(ProfileActions.profileJson(call.server, peer, own = false).put("lastTime", m.time))
            }
            ok("chats" to out)
        }

        routes.signedIn("deleteConversation") { call, me ->
            val peer = call.state.userByUsername(call.string("withUsername")) ?: return@signedIn fail("user_not_found")
            val chats = call.state.chats()
            val lastId = chats.messages.lastOrNull { (it.fromId == me.id && it.toId == peer.id) || (it.fromId == peer.id && it.toId == me.id) }?.id ?: 0L
            chats.hiddenUpTo.getOrPut(me.id) { HashMap() }[peer.id] = lastId
            ok()
        }

        // ── Media: encrypted blobs only ───────────────────────────────────
        routes.signedIn("uploadMediaBase64") { call, me ->
            if (me.tier == "free") return@signedIn fail("plan_required")
            val bytes = try {
                java.util.Base64.getMimeDecoder().decode(call.string("contentBase64"))
            } catch (e: IllegalArgumentException) {
                return@signedIn fail("invalid_content")
            }
            if (bytes.isEmpty() || bytes.size > MAX_MEDIA_BYTES) return@signedIn fail("invalid_size")
            val path = "media/${me.id}/${call.state.randomId()}"
            call.state.files[path] = StoredFile(bytes, call.string("mimeType").ifBlank { "application/octet-stream" }, me.id)
            ok("mediaPath" to path)
        }

        routes.signedIn("getMediaDownloadUrl") { call, _ ->
            val path = call.string("mediaPath")
            if (!path.startsWith("media/") || call.state.files[path] == null) return@signedIn fail("not_found")
            ok("downloadUrl" to call.server.fileUrl(path))
        }

        routes.signedIn("downloadMediaBase64") { call, _ ->
            val path = call.string("mediaPath")
            val file = call.state.files[path]?.takeIf { path.startsWith("media/") } ?: return@signedIn fail("not_found")
            ok("contentBase64" to java.util.Base64.getEncoder().encodeToString(file.bytes))
        }
    }
}
