package space.bradenia.app.data

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.File
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject
import space.bradenia.app.crypto.BradeniaCrypto
import space.bradenia.app.data.local.AppDatabase
import space.bradenia.app.data.local.entity.GroupSenderKeyStateEntity
import space.bradenia.app.data.local.entity.MessageEntity
import space.bradenia.app.network.ApiClient

/**
 * Groups: membership and admin actions on the server, and end-to-end encrypted group messages.
 *
 * Each member sends with its own sender chain (one row of group_sender_key_state per group and
 * sender). A chain key is handed to every other member wrapped with the ECDH secret of the two
 * identity keys. The group's key version goes up on every rotation; a chain belongs to one version,
 * so a member removed before a rotation never gets the chains of the new version.
 */
class GroupChatRepository(val context: Context, private val db: AppDatabase) {

    data class GroupInfo(
        val id: String,
        val name: String,
        val description: String,
        val sendPermission: String,
        val memberCount: Int,
        val isAdmin: Boolean,
        val joinEnabled: Boolean,
        val joinCode: String?,
        val pendingJoinRequestCount: Int,
        val groupPhotoUrl: String?
    )

    data class GroupMemberSummary(val username: String, val role: String)

    data class JoinRequest(val requestId: Long, val username: String)

    data class GroupInvite(val inviteId: Long, val groupId: String, val groupName: String, val invitedBy: String)

    /** What a join code leads to, shown before joining. */
    data class JoinPreview(val groupId: String, val name: String, val memberCount: Int, val alreadyMember: Boolean)

    sealed class MediaSendResult {
        data class Success(val messageId: String) : MediaSendResult()
        data class Failure(val error: String) : MediaSendResult()
    }

    private val senderKeyDao get() = db.groupSenderKeyStateDao()
    private val messageDao get() = db.messageDao()
    private val random = SecureRandom()
    private val publicKeys = ConcurrentHashMap<String, PublicKey>()

    private fun result(resp: JSONObject): SimpleResult =
        if (resp.optBoolean("ok", false)) SimpleResult.Success
        else SimpleResult.Failure(resp.optString("error", "").ifBlank { "unknown_error" })

    // ---- Groups and membership ----

    /** The second value is set on success; a free account that already owns a group gets group_limit_reached. */
    suspend fun createGroup(name: String, description: String, token: String): Pair<SimpleResult, CreateGroupResult?> {
        val resp = ApiClient.call("createGroup", mapOf("name" to name, "description" to description), token)
        if (!resp.optBoolean("ok", false)) return result(resp) to null
        return SimpleResult.Success to CreateGroupResult(
            groupId = resp.getString("groupId"),
            joinCode = resp.optString("joinCode").takeIf { it.isNotBlank() },
            keyVersion = resp.optInt("keyVersion", 1)
        )
    }

    suspend fun getMyGroups(token: String): List<GroupSummary> {
        val resp = ApiClient.call("getMyGroups", emptyMap(), token)
        val arr = resp.optJSONArray("groups") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val g = arr.optJSONObject(i) ?: return@mapNotNull null
            GroupSummary(
                groupId = g.getString("groupId"),
                name = g.optString("name", "Group"),
                description = g.optString("description", ""),
                role = g.optString("role", "member"),
                memberCount = g.optInt("memberCount", 0),
                groupPhotoUrl = if (g.isNull("groupPhotoUrl")) null else g.optString("groupPhotoUrl")
            )
        }
    }

    suspend fun getGroupInfo(groupId: String, token: String): GroupInfo? {
        val resp = ApiClient.call("getGroupInfo", mapOf("groupId" to groupId), token)
        val g = resp.optJSONObject("group") ?: return null
        return GroupInfo(
            id = groupId,
            name = g.optString("name", "Group"),
            description = g.optString("description", ""),
            sendPermission = g.optString("sendPermission", "all"),
            memberCount = g.optInt("memberCount", 0),
            isAdmin = g.optBoolean("isAdmin", false),
            joinEnabled = g.optBoolean("joinEnabled", false),
            joinCode = if (g.isNull("joinCode")) null else g.optString("joinCode"),
            pendingJoinRequestCount = g.optInt("pendingJoinRequestCount", 0),
            groupPhotoUrl = if (g.isNull("groupPhotoUrl")) null else g.optString("groupPhotoUrl")
        )
    }

    suspend fun getGroupMembers(groupId: String, token: String): List<GroupMemberSummary> =
        fetchMembersAndVersion(groupId, token)?.members ?: emptyList()

    /** A group's key version in force, its members, and those holding no chain of mine for it. */
    private class MemberKeys(val keyVersion: Int, val members: List<GroupMemberSummary>, val missingMyKey: Set<String>)

    /** Null when the group can't be read. */
    private suspend fun fetchMembersAndVersion(groupId: String, token: String): MemberKeys? {
        val resp = ApiClient.call("getGroupMembers", mapOf("groupId" to groupId), token)
        if (!resp.optBoolean("ok", false)) return null
        val arr = resp.optJSONArray("members") ?: JSONArray()
        val members = (0 until arr.length()).mapNotNull { i ->
            val m = arr.optJSONObject(i) ?: return@mapNotNull null
            GroupMemberSummary(m.getString("username"), m.optString("role", "member"))
        }
        val missing = resp.optJSONArray("missingMyKey") ?: JSONArray()
        return MemberKeys(resp.optInt("keyVersion", 1), members, (0 until missing.length()).map { missing.optString(it) }.toSet())
    }

    suspend fun getJoinRequests(groupId: String, token: String): List<JoinRequest> {
        val resp = ApiClient.call("getJoinRequests", mapOf("groupId" to groupId), token)
        val arr = resp.optJSONArray("requests") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val r = arr.optJSONObject(i) ?: return@mapNotNull null
            JoinRequest(r.getLong("requestId"), r.getString("username"))
        }
    }

    suspend fun respondJoinRequest(requestId: Long, accept: Boolean, token: String): SimpleResult =
        result(ApiClient.call("respondJoinRequest", mapOf("requestId" to requestId, "accept" to accept), token))

    /** The join setting now in force, or null on failure. */
    suspend fun toggleJoinEnabled(groupId: String, enabled: Boolean, token: String): Boolean? {
        val resp = ApiClient.call("setJoinEnabled", mapOf("groupId" to groupId, "enabled" to enabled), token)
        return if (resp.optBoolean("ok", false)) resp.optBoolean("joinEnabled", enabled) else null
    }

    /** The new join code, or null on failure. */
    suspend fun regenerateJoinCode(groupId: String, token: String): String? {
        val resp = ApiClient.call("regenerateJoinCode", mapOf("groupId" to groupId), token)
        return if (resp.optBoolean("ok", false)) resp.optString("joinCode").takeIf { it.isNotBlank() } else null
    }

    suspend fun uploadGroupPhoto(groupId: String, bytes: ByteArray, mimeType: String, token: String?): SimpleResult =
        result(
            ApiClient.call(
                "uploadGroupPhoto",
                mapOf(
                    "groupId" to groupId,
                    "mimeType" to mimeType,
                    "sizeBytes" to bytes.size,
                    "contentBase64" to Base64.encodeToString(bytes, Base64.NO_WRAP)
                ),
                token
            )
        )

    suspend fun inviteToGroup(groupId: String, username: String, token: String): SimpleResult =
        result(ApiClient.call("inviteToGroup", mapOf("groupId" to groupId, "username" to username), token))

    suspend fun addGroupMember(groupId: String, username: String, token: String): SimpleResult =
        result(ApiClient.call("addGroupMember", mapOf("groupId" to groupId, "username" to username), token))

    suspend fun promoteGroupAdmin(groupId: String, username: String, token: String): SimpleResult =
        result(ApiClient.call("promoteGroupAdmin", mapOf("groupId" to groupId, "username" to username), token))

    suspend fun demoteGroupAdmin(groupId: String, username: String, token: String): SimpleResult =
        result(ApiClient.call("demoteGroupAdmin", mapOf("groupId" to groupId, "username" to username), token))

    suspend fun removeGroupMember(groupId: String, username: String, token: String): SimpleResult =
        result(ApiClient.call("removeGroupMember", mapOf("groupId" to groupId, "username" to username), token))

    suspend fun leaveGroup(groupId: String, token: String): SimpleResult {
        val res = result(ApiClient.call("leaveGroup", mapOf("groupId" to groupId), token))
        if (res is SimpleResult.Success) forgetGroupLocally(groupId)
        return res
    }

    suspend fun deleteGroup(groupId: String, token: String): SimpleResult {
        val res = result(ApiClient.call("deleteGroup", mapOf("groupId" to groupId), token))
        if (res is SimpleResult.Success) forgetGroupLocally(groupId)
        return res
    }

    private suspend fun forgetGroupLocally(groupId: String) {
        senderKeyDao.deleteAllForGroup(groupId)
        GroupAdminCache.remove(context, groupId)
    }

    suspend fun getGroupInvites(token: String): List<GroupInvite> {
        val resp = ApiClient.call("getGroupInvites", emptyMap(), token)
        val arr = resp.optJSONArray("invites") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            GroupInvite(o.getLong("inviteId"), o.getString("groupId"), o.optString("groupName", "Group"), o.optString("invitedBy", ""))
        }
    }

    /** Accepting joins the group; the second value then carries its id. */
    suspend fun respondGroupInvite(inviteId: Long, accept: Boolean, token: String): Pair<SimpleResult, CreateGroupResult?> {
        val resp = ApiClient.call("respondGroupInvite", mapOf("inviteId" to inviteId, "accept" to accept), token)
        return result(resp) to joinedGroup(resp)
    }

    private fun joinedGroup(resp: JSONObject): CreateGroupResult? =
        resp.optString("groupId").takeIf { resp.optBoolean("ok", false) && it.isNotBlank() }
            ?.let { CreateGroupResult(groupId = it, keyVersion = resp.optInt("keyVersion", 1)) }

    /** Null when the code is unknown or joining by code is off. */
    suspend fun getJoinPreview(code: String, token: String): JoinPreview? {
        val resp = ApiClient.call("getJoinPreview", mapOf("code" to code), token)
        if (!resp.optBoolean("ok", false)) return null
        return JoinPreview(
            groupId = resp.getString("groupId"),
            name = resp.optString("name", "Group"),
            memberCount = resp.optInt("memberCount", 0),
            alreadyMember = resp.optBoolean("alreadyMember", false)
        )
    }

    suspend fun requestJoinGroup(code: String, token: String): Pair<SimpleResult, CreateGroupResult?> {
        val resp = ApiClient.call("joinGroupByCode", mapOf("code" to code), token)
        return result(resp) to joinedGroup(resp)
    }

    // ---- Group keys ----

    /** Asks the group's admins to rotate the key (a non-admin can't rotate it). */
    suspend fun requestGroupRekey(groupId: String, token: String): SimpleResult =
        result(ApiClient.call("requestGroupRekey", mapOf("groupId" to groupId), token))

    /**
     * Admin only: moves the group to a new key version, then sends a fresh sender chain of mine to
     * every current member. Members send with the new version once they see it.
     */
    suspend fun rotateAndDistributeGroupKeys(
        groupId: String,
        myUsername: String,
        privateKey: PrivateKey,
        token: String,
        onStatus: (String) -> Unit = {}
    ): Boolean {
        onStatus("Rotating group key…")
        val resp = ApiClient.call("rotateGroupKey", mapOf("groupId" to groupId), token)
        if (!resp.optBoolean("ok", false)) {
            Log.w(TAG, "rotate $groupId refused: ${resp.optString("error")}")
            return false
        }
        onStatus("Sharing the new key with members…")
        return publishMySenderKeyToAllMembers(groupId, myUsername, privateKey, token)
    }

    /**
     * Sends my sender chain for the group's current key version to all other members, starting a
     * new chain when I have none for that version.
     */
    suspend fun publishMySenderKeyToAllMembers(
        groupId: String,
        myUsername: String,
        privateKey: PrivateKey,
        token: String
    ): Boolean {
        val memberKeys = fetchMembersAndVersion(groupId, token) ?: return false
        val keyVersion = memberKeys.keyVersion
        val members = memberKeys.members
        if (members.none { it.username == myUsername }) return false
        val mine = myChain(groupId, myUsername, keyVersion)
        val others = members.filter { it.username != myUsername }
        val found = mutableMapOf<String, PublicKey>()
        others.forEach { m -> publicKeys[m.username]?.let { found[m.username] = it } }
        val missing = others.filter { it.username !in found }
        if (missing.isNotEmpty()) {
            coroutineScope { fetchMemberPublicKeys(missing, found, token, this@GroupChatRepository) }
            publicKeys.putAll(found)
        }
        val payload = JSONObject()
            .put("chainKeyB64", mine.chainKeyB64)
            .put("chainIndex", mine.chainIndex)
            .put("keyVersion", keyVersion)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val wrapped = JSONArray()
        for ((username, publicKey) in found) {
            val wrapKey = wrappingKey(privateKey, publicKey, groupId)
            wrapped.put(JSONObject().put("recipient", username).put("wrapped", b64(seal(wrapKey, payload))))
        }
        val resp = ApiClient.call(
            "distributeSenderKey",
            mapOf("groupId" to groupId, "keyVersion" to keyVersion, "chainIndex" to mine.chainIndex, "keys" to wrapped.toString()),
            token
        )
        return resp.optBoolean("ok", false)
    }

    /**
     * Publishes my sender chain when it is missing, from an older key version, not yet held by a
     * member (one who joined since), or [forcePublish] is set. True when I hold a chain for the
     * version in force.
     */
    suspend fun ensureGroupKeysReady(
        groupId: String,
        myUsername: String,
        privateKey: PrivateKey,
        token: String,
        fetchRemoteMembers: Boolean,
        forcePublish: Boolean
    ): Boolean {
        val mine = senderKeyDao.get(groupId, myUsername)
        val remote = if (fetchRemoteMembers || mine == null) fetchMembersAndVersion(groupId, token) ?: return false else null
        val currentVersion = remote?.keyVersion ?: mine!!.keyVersion
        if (mine == null || mine.keyVersion != currentVersion || forcePublish || remote?.missingMyKey?.isNotEmpty() == true) {
            return publishMySenderKeyToAllMembers(groupId, myUsername, privateKey, token)
        }
        return true
    }

    /** Rotates every group whose rotation is pending and where I am admin; returns how many. */
    suspend fun processPendingRotationsAsAdmin(myUsername: String, privateKey: PrivateKey, token: String): Int {
        val resp = ApiClient.call("getPendingRotations", emptyMap(), token)
        val arr = resp.optJSONArray("groupIds") ?: return 0
        var n = 0
        for (i in 0 until arr.length()) {
            val groupId = arr.optString(i).takeIf { it.isNotBlank() } ?: continue
            val ok = try {
                rotateAndDistributeGroupKeys(groupId, myUsername, privateKey, token)
            } catch (e: Exception) {
                Log.w(TAG, "pending rotation $groupId: ${e.message}")
                false
            }
            if (ok) n++
        }
        return n
    }

    /** My chain for [keyVersion]; a new random one replaces a chain of another version. */
    private suspend fun myChain(groupId: String, myUsername: String, keyVersion: Int): GroupSenderKeyStateEntity {
        val cur = senderKeyDao.get(groupId, myUsername)
        if (cur != null && cur.keyVersion == keyVersion) return cur
        val fresh = GroupSenderKeyStateEntity(groupId, myUsername, b64(randomBytes(32)), 0, keyVersion)
        senderKeyDao.upsert(fresh)
        return fresh
    }

    /** The sender chains other members sent me, by sender and key version. */
    private suspend fun fetchSenderKeys(
        groupId: String,
        privateKey: PrivateKey,
        token: String
    ): Map<Pair<String, Int>, GroupSenderKeyStateEntity> {
        val resp = ApiClient.call("getSenderKeys", mapOf("groupId" to groupId), token)
        val arr = resp.optJSONArray("keys") ?: return emptyMap()
        val out = HashMap<Pair<String, Int>, GroupSenderKeyStateEntity>()
        for (i in 0 until arr.length()) {
            val k = arr.optJSONObject(i) ?: continue
            val sender = k.optString("sender")
            try {
                val senderKey = publicKeyOf(sender, token) ?: continue
                val plain = open(wrappingKey(privateKey, senderKey, groupId), unb64(k.getString("wrapped"))) ?: continue
                val o = JSONObject(String(plain, Charsets.UTF_8))
                val state = GroupSenderKeyStateEntity(
                    groupId, sender, o.getString("chainKeyB64"), o.getInt("chainIndex"), o.getInt("keyVersion")
                )
                out[sender to state.keyVersion] = state
            } catch (e: Exception) {
                Log.w(TAG, "sender key from @$sender in $groupId: ${e.message}")
            }
        }
        return out
    }

    /**
     * The chain already held, sent again at another index, keeps the stored state, so no message
     * in between is lost. Another chain, or a newer key version, replaces it.
     */
    private fun replacesStored(stored: GroupSenderKeyStateEntity?, incoming: GroupSenderKeyStateEntity): Boolean {
        if (stored == null || incoming.keyVersion > stored.keyVersion) return true
        if (incoming.keyVersion < stored.keyVersion) return false
        val (behind, ahead) = if (incoming.chainIndex <= stored.chainIndex) incoming to stored else stored to incoming
        val gap = ahead.chainIndex - behind.chainIndex
        if (gap > MAX_SKIP) return true
        var chain = unb64(behind.chainKeyB64)
        repeat(gap) { chain = BradeniaCrypto.hmacSha256(chain, "chain".toByteArray(Charsets.UTF_8)) }
        return b64(chain) != ahead.chainKeyB64
    }

    private suspend fun publicKeyOf(username: String, token: String): PublicKey? {
        publicKeys[username]?.let { return it }
        val found = mutableMapOf<String, PublicKey>()
        coroutineScope { fetchMemberPublicKeys(listOf(GroupMemberSummary(username, "member")), found, token, this@GroupChatRepository) }
        return found[username]?.also { publicKeys[username] = it }
    }

    private fun wrappingKey(privateKey: PrivateKey, peerPublic: PublicKey, groupId: String): ByteArray =
        BradeniaCrypto.hmacSha256(
            BradeniaCrypto.deriveRawSharedSecret(privateKey, peerPublic),
            "bradenia-group-sender-key-v1:$groupId".toByteArray(Charsets.UTF_8)
        )

    // ---- Group messages ----

    suspend fun sendGroupTextMessage(
        myUsername: String,
        groupId: String,
        text: String,
        privateKey: PrivateKey,
        token: String
    ): Boolean {
        val body = JSONObject().put("kind", "text").put("text", text)
        return sendPacket(myUsername, groupId, body, privateKey, token) != null
    }

    /**
     * The file is encrypted with its own key and uploaded; the key, iv and tag travel inside the
     * encrypted group message.
     */
    suspend fun sendGroupMediaMessage(
        myUsername: String,
        groupId: String,
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        privateKey: PrivateKey,
        token: String
    ): MediaSendResult {
        if (bytes.isEmpty()) return MediaSendResult.Failure("invalid_size")
        val fileKey = randomBytes(32)
        val iv = randomBytes(12)
        val sealed = gcm(Cipher.ENCRYPT_MODE, fileKey, iv, bytes)
        val cipherText = sealed.copyOfRange(0, sealed.size - 16)
        val tag = sealed.copyOfRange(sealed.size - 16, sealed.size)
        val up = ApiClient.call(
            "uploadMediaBase64",
            mapOf("mimeType" to "application/octet-stream", "sizeBytes" to cipherText.size, "contentBase64" to b64(cipherText)),
            token
        )
        val mediaPath = up.optString("mediaPath")
        if (!up.optBoolean("ok", false) || mediaPath.isBlank()) {
            return MediaSendResult.Failure(up.optString("error", "").ifBlank { "upload_failed" })
        }
        val body = JSONObject()
            .put("kind", if (mimeType.startsWith("image/")) "image" else "file")
            .put("mediaPath", mediaPath)
            .put("fileName", fileName)
            .put("mimeType", mimeType)
            .put("msgKeyB64", b64(fileKey))
            .put("ivB64", b64(iv))
            .put("authTagB64", b64(tag))
        val id = sendPacket(myUsername, groupId, body, privateKey, token)
            ?: return MediaSendResult.Failure("send_failed")
        // My own copy stays readable without a download.
        val local = File(context.cacheDir, "sent_${id}_${fileName.substringAfterLast('/')}")
        if (runCatching { local.writeBytes(bytes) }.isSuccess) {
            messageDao.getById(id)?.let { messageDao.upsert(it.copy(localMediaPath = local.absolutePath)) }
        }
        return MediaSendResult.Success(id)
    }

    /** Encrypts [body] with my next chain key, posts it and stores it; returns the message id. */
    private suspend fun sendPacket(
        myUsername: String,
        groupId: String,
        body: JSONObject,
        privateKey: PrivateKey,
        token: String
    ): String? {
        if (!ensureGroupKeysReady(groupId, myUsername, privateKey, token, fetchRemoteMembers = true, forcePublish = false)) {
            Log.w(TAG, "no sender key for $groupId")
            return null
        }
        val state = senderKeyDao.get(groupId, myUsername) ?: return null
        val chain = unb64(state.chainKeyB64)
        val msgKey = BradeniaCrypto.hmacSha256(chain, "msg".toByteArray(Charsets.UTF_8))
        val nextChain = BradeniaCrypto.hmacSha256(chain, "chain".toByteArray(Charsets.UTF_8))
        senderKeyDao.upsert(state.copy(chainKeyB64 = b64(nextChain), chainIndex = state.chainIndex + 1))
        val clientMsgId = UUID.randomUUID().toString()
        val resp = ApiClient.call(
            "sendGroupMessage",
            mapOf(
                "groupId" to groupId,
                "keyVersion" to state.keyVersion,
                "chainIndex" to state.chainIndex,
                "ciphertext" to b64(seal(msgKey, body.toString().toByteArray(Charsets.UTF_8))),
                "clientMsgId" to clientMsgId
            ),
            token
        )
        if (!resp.optBoolean("ok", false)) {
            Log.w(TAG, "group send $groupId: ${resp.optString("error")}")
            return null
        }
        val id = resp.optString("id").ifBlank { clientMsgId }
        messageDao.upsert(toEntity(id, groupId, myUsername, "out", resp.optString("time").ifBlank { Instant.now().toString() }, state.chainIndex, clientMsgId, body))
        return id
    }

    /**
     * Fetches the group's messages, decrypts the ones not stored yet and stores them (peerUsername
     * is the group id). A message whose sender key has not arrived stays on the server for the next
     * sync. Returns how many messages were added.
     */
    suspend fun syncGroupMessages(groupId: String, myUsername: String, privateKey: PrivateKey, token: String): Int {
        val resp = ApiClient.call("getGroupMessages", mapOf("groupId" to groupId), token)
        val arr = resp.optJSONArray("messages") ?: return 0
        val incoming = if (arr.length() > 0) fetchSenderKeys(groupId, privateKey, token) else emptyMap()
        // Oldest first, so each sender's chain only moves forward.
        val messages = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .sortedWith(SyncGroupConversationComparator())
        var added = 0
        for (m in messages) {
            val id = m.optString("id")
            if (id.isBlank() || messageDao.getById(id) != null) continue
            val sender = m.optString("sender")
            if (sender == myUsername) continue
            val index = m.optInt("chainIndex", -1)
            val version = m.optInt("keyVersion", -1)
            var state = senderKeyDao.get(groupId, sender)
            // A sender's chain of a newer version is taken in only when its first message comes,
            // so the messages of the older version before it stay readable.
            val offered = incoming[sender to version]
            if (offered != null && (state == null || state.keyVersion <= version) && replacesStored(state, offered)) {
                senderKeyDao.upsert(offered)
                state = offered
            }
            if (state == null || state.keyVersion != version) continue
            val gap = index - state.chainIndex
            if (gap < 0 || gap > MAX_SKIP) continue
            var chain = unb64(state.chainKeyB64)
            repeat(gap) { chain = BradeniaCrypto.hmacSha256(chain, "chain".toByteArray(Charsets.UTF_8)) }
            val msgKey = BradeniaCrypto.hmacSha256(chain, "msg".toByteArray(Charsets.UTF_8))
            val plain = open(msgKey, unb64(m.optString("ciphertext"))) ?: continue
            val next = BradeniaCrypto.hmacSha256(chain, "chain".toByteArray(Charsets.UTF_8))
            senderKeyDao.upsert(state.copy(chainKeyB64 = b64(next), chainIndex = index + 1))
            val body = try { JSONObject(String(plain, Charsets.UTF_8)) } catch (_: Exception) { continue }
            messageDao.upsert(toEntity(id, groupId, sender, "in", m.optString("time"), index, m.optString("clientMsgId").ifBlank { null }, body))
            added++
        }
        return added
    }

    private fun toEntity(
        id: String,
        groupId: String,
        sender: String,
        direction: String,
        timeIso: String,
        chainIndex: Int,
        clientMsgId: String?,
        body: JSONObject
    ): MessageEntity {
        val kind = body.optString("kind", "text")
        fun opt(key: String) = body.optString(key).takeIf { it.isNotBlank() }
        return MessageEntity(
            id = id,
            peerUsername = groupId,
            isGroup = true,
            senderUsername = sender,
            direction = direction,
            timeIso = timeIso,
            text = opt("text"),
            status = "sent",
            delivered = direction == "out",
            read = direction == "out",
            messageType = kind,
            mediaPath = opt("mediaPath"),
            localMediaPath = null,
            mimeType = opt("mimeType"),
            fileName = opt("fileName"),
            durationSeconds = null,
            ratchetIndex = chainIndex,
            clientMsgId = clientMsgId,
            dhPublicKey = null,
            dhStepped = false,
            dhGen = null,
            dhGenKey = null,
            msgKeyB64 = opt("msgKeyB64"),
            ivB64 = opt("ivB64"),
            authTagB64 = opt("authTagB64"),
            replyToId = null
        )
    }

    // ---- AES-GCM (iv first, tag appended) ----

    private fun seal(key: ByteArray, plain: ByteArray): ByteArray {
        val iv = randomBytes(12)
        return iv + gcm(Cipher.ENCRYPT_MODE, key, iv, plain)
    }

    private fun open(key: ByteArray, sealed: ByteArray): ByteArray? =
        try {
            gcm(Cipher.DECRYPT_MODE, key, sealed.copyOfRange(0, 12), sealed.copyOfRange(12, sealed.size))
        } catch (_: Exception) {
            null
        }

    private fun gcm(mode: Int, key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            doFinal(data)
        }

    private fun randomBytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }
    private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
    private fun unb64(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)

    private companion object {
        const val TAG = "BradeniaGroupKeys"
        // Same bound as the DM ratchet's catch-up walk.
        const val MAX_SKIP = 1000
    }
}
