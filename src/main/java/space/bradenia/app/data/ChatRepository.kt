package space.bradenia.app.data

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import space.bradenia.app.crypto.BradeniaCrypto
import space.bradenia.app.crypto.DoubleRatchet
import space.bradenia.app.crypto.MessageEnvelope
import space.bradenia.app.crypto.RatchetState
import space.bradenia.app.crypto.ReplyMeta
import space.bradenia.app.data.local.AppDatabase
import space.bradenia.app.data.local.entity.MessageEntity
import space.bradenia.app.data.local.entity.PeerKeyEntity
import space.bradenia.app.data.local.entity.RatchetStateEntity
import space.bradenia.app.network.ApiClient

/**
 * One-to-one chats. Every message is encrypted here with a key from the pairwise
 * [DoubleRatchet] (seeded from my identity key and the peer's published one); the server
 * only relays ciphertext. Media is encrypted with its own AES-GCM key, uploaded as
 * ciphertext, and the key travels inside the encrypted message.
 */
class ChatRepository(val context: Context, private val db: AppDatabase) {

    /** One row of the chat list. */
    data class ChatListItem(
        val username: String,
        val displayName: String,
        val avatar: String?,
        val avatarPhotoUrl: String?,
        val lastTime: String?,
        val unread: Int,
        val lastPreview: String,
        val lastKind: String,
        val activeBadge: Boolean = false,
    )

    sealed class MediaSendResult {
        data class Success(val messageId: String) : MediaSendResult()
        data class Failure(val error: String) : MediaSendResult()
    }

    private val dao get() = db.messageDao()

    // ── Sending ─────────────────────────────────────────────────────────

    suspend fun sendTextMessage(
        myUsername: String,
        peerUsername: String,
        text: String,
        token: String,
        reply: ReplyMeta? = null,
    ): Boolean {
        val plain = MessageEnvelope.encodeText(text, reply)
        val sent = sendEncrypted(myUsername, peerUsername, plain, token, "text") ?: return false
        dao.upsert(
            newRow(
                id = sent.first, peer = peerUsername, direction = "out", timeIso = sent.second,
                text = text, messageType = "text", ratchetIndex = sent.third,
            ).copy(
                replyToId = reply?.id, replyFrom = reply?.from,
                replyPreview = reply?.preview, replyKind = reply?.kind,
            )
        )
        return true
    }

    /** Sends an emoji reaction (null removes mine) to one message of this conversation. */
    suspend fun sendReaction(
        myUsername: String,
        peerUsername: String,
        targetMsgId: String,
        emoji: String?,
        token: String,
    ): Boolean {
        val plain = MessageEnvelope.encodeReaction(targetMsgId, emoji)
        sendEncrypted(myUsername, peerUsername, plain, token, "text") ?: return false
        ReactionStore.apply(dao, targetMsgId, myUsername, emoji)
        return true
    }

    suspend fun sendMediaMessage(
        myUsername: String,
        peerUsername: String,
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        token: String,
    ): MediaSendResult {
        if (bytes.isEmpty()) return MediaSendResult.Failure("invalid_size")
        // AES-256-GCM under a fresh key; the blob goes up without its tag, the key, IV and tag
        // go inside the ratchet-encrypted message.
        val key = ByteArray(32).also { random.nextBytes(it) }
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        }.doFinal(bytes)
        val cipherText = sealed.copyOfRange(0, sealed.size - 16)
        val tag = sealed.copyOfRange(sealed.size - 16, sealed.size)

        val up = ApiClient.call(
            "uploadMediaBase64",
            mapOf(
                "mimeType" to "application/octet-stream",
                "sizeBytes" to cipherText.size,
                "contentBase64" to b64(cipherText),
            ),
            token
        )
        if (!up.optBoolean("ok")) return MediaSendResult.Failure(up.optString("error", "upload_failed"))
        val mediaPath = up.optString("mediaPath", "")
        if (mediaPath.isBlank()) return MediaSendResult.Failure("upload_failed")

        val messageType = if (mimeType.startsWith("image/")) "image" else "file"
        val plain = JSONObject()
            .put("k", b64(key)).put("iv", b64(iv)).put("tag", b64(tag))
            .toString()
        val sent = sendEncrypted(
            myUsername, peerUsername, plain, token, messageType,
            mediaPath = mediaPath, mimeType = mimeType, fileName = fileName,
        ) ?: return MediaSendResult.Failure("send_failed")

        // My own copy stays readable without a download.
        val local = File(context.cacheDir, "sent_${sent.first}_${fileName.substringAfterLast('/')}")
        val localPath = try { local.writeBytes(bytes); local.absolutePath } catch (_: Exception) { null }
        dao.upsert(
            newRow(
                id = sent.first, peer = peerUsername, direction = "out", timeIso = sent.second,
                text = null, messageType = messageType, ratchetIndex = sent.third,
                mediaPath = mediaPath, mimeType = mimeType, fileName = fileName,
            ).copy(
                localMediaPath = localPath,
                msgKeyB64 = b64(key), ivB64 = b64(iv), authTagB64 = b64(tag),
            )
        )
        return MediaSendResult.Success(sent.first)
    }

    /**
     * Encrypts [plaintext] for [peerUsername] and hands it to the server.
     * Returns (message id, server time, ratchet index), or null when the send failed.
     */
    private suspend fun sendEncrypted(
        myUsername: String,
        peerUsername: String,
        plaintext: String,
        token: String,
        messageType: String,
        mediaPath: String? = null,
        mimeType: String? = null,
        fileName: String? = null,
    ): Triple<String, String, Int>? = ratchetLock.withLock {
        val state = loadState(myUsername, peerUsername, token) ?: return@withLock null
        val keys = DoubleRatchet.prepareSend(state, myUsername, peerUsername)
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val cipherText = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(keys.msgKey, "AES"), GCMParameterSpec(128, iv))
        }.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        // The chain has moved on whether or not the server takes the message.
        saveState(peerUsername, state)
        val params = mutableMapOf<String, Any?>(
            "to" to peerUsername,
            "messageType" to messageType,
            "ciphertext" to b64(cipherText),
            "iv" to b64(iv),
            "ratchetIndex" to keys.index,
            "dhPublicKey" to keys.dhPublicKey,
            "dhStepped" to keys.dhStepped,
        )
        if (mediaPath != null) params["mediaPath"] = mediaPath
        if (mimeType != null) params["mimeType"] = mimeType
        if (fileName != null) params["fileName"] = fileName
        val res = ApiClient.call("sendMessage", params, token)
        if (!res.optBoolean("ok")) {
            Log.w(TAG, "sendMessage to $peerUsername failed: ${res.optString("error")}")
            return@withLock null
        }
        Triple(res.optString("id"), res.optString("time"), keys.index)
    }

    // ── Receiving ───────────────────────────────────────────────────────

    /**
     * Fetches the messages sent to me since the last fetch, decrypts them and stores them.
     * Returns how many new rows were stored.
     */
    suspend fun syncMessages(myUsername: String, token: String): Int = ratchetLock.withLock {
        val prefs = context.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE)
        val cursorKey = "after_${myUsername.lowercase()}"
        val res = ApiClient.call("getMessages", mapOf("afterId" to prefs.getLong(cursorKey, 0L)), token)
        if (!res.optBoolean("ok")) return@withLock 0
        val arr = res.optJSONArray("messages") ?: return@withLock 0
        var stored = 0
        for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            try {
                if (receiveOne(myUsername, m, token)) stored++
            } catch (e: Exception) {
                Log.w(TAG, "message ${m.optString("id")} could not be read: ${e.message}")
            }
            prefs.edit().putLong(cursorKey, m.optLong("id", 0L)).apply()
        }
        stored
    }

    private suspend fun receiveOne(myUsername: String, m: JSONObject, token: String): Boolean {
        val id = m.optString("id")
        val from = m.optString("from")
        if (id.isBlank() || from.isBlank() || dao.getById(id) != null) return false
        val state = loadState(myUsername, from, token) ?: return false
        val index = m.optInt("ratchetIndex", 0)
        val dhKey = m.optString("dhPublicKey", "").takeIf { it.isNotBlank() && !m.isNull("dhPublicKey") }
        val dhStepped = m.optBoolean("dhStepped", false)
        val msgKey = DoubleRatchet.resolveRecv(state, myUsername, from, index, dhKey, dhStepped) ?: return false
        val plain = try {
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(msgKey, "AES"), GCMParameterSpec(128, unb64(m.optString("iv"))))
            }.doFinal(unb64(m.optString("ciphertext"))).toString(Charsets.UTF_8)
        } catch (e: Exception) {
            // The state is not saved, so a forged message does not move the chains.
            return false
        }
        saveState(from, state)

        if (MessageEnvelope.isReactionPacket(plain)) {
            val (target, emoji) = MessageEnvelope.decodeReaction(plain) ?: return false
            ReactionStore.apply(dao, target, from, emoji)
            return false
        }
        val messageType = m.optString("messageType", "text")
        val time = m.optString("time")
        var row = newRow(
            id = id, peer = from, direction = "in", timeIso = time, text = null,
            messageType = messageType, ratchetIndex = index,
            mediaPath = m.optString("mediaPath", "").takeIf { it.isNotBlank() },
            mimeType = m.optString("mimeType", "").takeIf { it.isNotBlank() },
            fileName = m.optString("fileName", "").takeIf { it.isNotBlank() },
        ).copy(dhPublicKey = dhKey, dhStepped = dhStepped, status = "received", delivered = true, read = false)
        row = if (row.mediaPath != null) {
            val keys = JSONObject(plain)
            row.copy(msgKeyB64 = keys.optString("k"), ivB64 = keys.optString("iv"), authTagB64 = keys.optString("tag"))
        } else {
            val (body, reply) = MessageEnvelope.decodeText(plain)
            row.copy(
                text = body, replyToId = reply?.id, replyFrom = reply?.from,
                replyPreview = reply?.preview, replyKind = reply?.kind,
            )
        }
        dao.upsert(row)
        return true
    }

    // ── Chat list and conversation upkeep ──────────────────────────────

    /**
     * The chat list: the server names my counterparts (with their profiles), the previews and
     * unread counts come from the decrypted messages stored here. Fetches new messages first.
     * Throws [IOException] when the server can't be reached.
     */
    suspend fun getChatList(token: String): List<ChatListItem> {
        val me = SessionManager.getUsername(context) ?: return emptyList()
        syncMessages(me, token)
        val res = ApiClient.call("getChatList", emptyMap(), token)
        // A failed fetch throws, so callers keep the list they show instead of an empty one.
        if (!res.optBoolean("ok")) throw IOException(res.optString("error", "network_error"))
        val arr = res.optJSONArray("chats") ?: return emptyList()
        val out = ArrayList<ChatListItem>()
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            val username = c.optString("username")
            if (username.isBlank()) continue
            val rows = dao.getAllForPeerOnce(username).filter { !it.isGroup }
            val last = rows.lastOrNull()
            out += ChatListItem(
                username = username,
                displayName = c.optString("displayName", "").ifBlank { username },
                avatar = c.optString("avatar", "").takeIf { it.isNotBlank() && !c.isNull("avatar") },
                avatarPhotoUrl = c.optString("avatarPhotoUrl", "").takeIf { it.isNotBlank() && !c.isNull("avatarPhotoUrl") },
                lastTime = last?.timeIso ?: c.optString("lastTime", "").takeIf { it.isNotBlank() },
                unread = rows.count { it.direction == "in" && !it.read },
                lastPreview = last?.let { previewOf(it) } ?: "",
                lastKind = last?.messageType ?: "text",
            )
        }
        return out
    }

    /** Marks every received message of the conversation read. */
    suspend fun markConversationRead(peerUsername: String) {
        dao.getAllForPeerOnce(peerUsername)
            .filter { it.direction == "in" && !it.read }
            .forEach { dao.updateDeliveryStatus(it.id, it.delivered, true) }
    }

    /**
     * Removes the conversation from this device and from my chat list on the server. The
     * ratchet state stays, so later messages from the peer still decrypt.
     */
    suspend fun deleteConversation(peerUsername: String, token: String?): Boolean {
        if (token != null) {
            val res = ApiClient.call("deleteConversation", mapOf("withUsername" to peerUsername), token)
            if (!res.optBoolean("ok")) return false
        }
        dao.deleteAllForPeer(peerUsername)
        ConversationCache.clear(peerUsername)
        PinnedChatsRepository.unpin(context, peerUsername)
        ChatListCache.update(
            ChatListCache.chats.filter { it.username != peerUsername },
            ChatListCache.groups, ChatListCache.pendingInviteCount, context
        )
        return true
    }

    /**
     * The safety number both sides see for this pair of identity keys (60 digits in groups of
     * five), or null while the peer's key is unknown.
     */
    suspend fun safetyNumber(myUsername: String, peerUsername: String, token: String?): String? {
        val peerKey = peerKey(peerUsername, token) ?: return null
        val myKey = JSONObject(BradeniaCrypto.publicKeyToJwk(BradeniaCrypto.ensureIdentityKeyPair().public)).toString()
        val mine = myUsername.lowercase() + ":" + keyPoint(myKey)
        val theirs = peerUsername.lowercase() + ":" + keyPoint(peerKey.publicKeyJwkJson)
        val joined = listOf(mine, theirs).sorted().joinToString("|")
        val digest = MessageDigest.getInstance("SHA-256").digest(joined.toByteArray(Charsets.UTF_8))
        val digits = BigInteger(1, digest).toString().padStart(60, '0').take(60)
        return digits.chunked(5).joinToString(" ")
    }

    // ── Keys and ratchet state ─────────────────────────────────────────

    /** The peer's published identity key, kept locally once fetched. */
    private suspend fun peerKey(peerUsername: String, token: String?): PeerKeyEntity? {
        db.peerKeyDao().get(peerUsername)?.let { return it }
        if (token == null) return null
        val res = ApiClient.call("getPublicKey", mapOf("username" to peerUsername), token)
        val jwk = res.optString("publicKeyJwk", "")
        if (!res.optBoolean("ok") || jwk.isBlank()) return null
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest(keyPoint(jwk).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val entity = PeerKeyEntity(peerUsername, jwk, fingerprint)
        db.peerKeyDao().upsert(entity)
        return entity
    }

    private fun keyPoint(jwkJson: String): String {
        val o = JSONObject(jwkJson)
        return o.getString("x") + "." + o.getString("y")
    }

    private suspend fun loadState(myUsername: String, peerUsername: String, token: String): RatchetState? {
        db.ratchetStateDao().get(peerUsername)?.let { e ->
            return RatchetState(
                e.sendChainB64, e.sendIndex, e.recvChainB64, e.recvIndex, e.rootKeyB64,
                e.theirKnownKeyJwk, e.sendMixedKeyJwk, e.myRatchetPrivateJwk, e.myRatchetPublicJwk,
                e.recvChainGeneration, e.skippedKeysJson,
            )
        }
        val peerKey = peerKey(peerUsername, token) ?: return null
        val o = JSONObject(peerKey.publicKeyJwkJson)
        val jwk = o.keys().asSequence().associateWith { o.getString(it) }
        return DoubleRatchet.freshState(
            myUsername, peerUsername,
            BradeniaCrypto.ensureIdentityKeyPair().private,
            BradeniaCrypto.jwkToPublicKey(jwk),
        )
    }

    private suspend fun saveState(peerUsername: String, s: RatchetState) {
        db.ratchetStateDao().upsert(
            RatchetStateEntity(
                peerUsername, s.sendChainB64, s.sendIndex, s.recvChainB64, s.recvIndex, s.rootKeyB64,
                s.theirKnownKeyJwk, s.sendMixedKeyJwk, s.myRatchetPrivateJwk, s.myRatchetPublicJwk,
                s.recvChainGeneration, s.skippedKeysJson,
            )
        )
    }

    private fun newRow(
        id: String,
        peer: String,
        direction: String,
        timeIso: String,
        text: String?,
        messageType: String,
        ratchetIndex: Int?,
        mediaPath: String? = null,
        mimeType: String? = null,
        fileName: String? = null,
    ) = MessageEntity(
        id = id, peerUsername = peer, direction = direction, timeIso = timeIso, text = text,
        status = "sent", delivered = false, read = direction == "out", messageType = messageType,
        mediaPath = mediaPath, localMediaPath = null, mimeType = mimeType, fileName = fileName,
        durationSeconds = null, ratchetIndex = ratchetIndex, clientMsgId = null, dhPublicKey = null,
        dhStepped = false, dhGen = null, dhGenKey = null, replyToId = null,
    )

    companion object {
        private const val TAG = "ChatRepository"
        private const val SYNC_PREFS = "bradenia_chat_sync"

        /** One ratchet step at a time across every instance, so no chain index is used twice. */
        private val ratchetLock = Mutex()
        private val random = SecureRandom()

        private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
        private fun unb64(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)

        /** The list line for a message. */
        fun previewOf(m: MessageEntity): String = when (m.messageType) {
            "image" -> "Photo"
            "file" -> m.fileName ?: "File"
            else -> m.text.orEmpty()
        }
    }
}
