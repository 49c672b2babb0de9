/*
 * Exports local messages and a server-provided bundle as one JSON payload, encrypts it with an
 * AES-256-GCM key derived from a passphrase, and restores messages from such a file. exportBackup
 * builds the payload and prepends the header. importBackup checks the header, splits out salt and
 * IV, and passes the decrypted JSON to restoreFromPayload, which upserts each message row. The
 * salt stored in the file lets import rebuild the exact key used on export.
 */
package space.bradenia.app.data

import android.content.Context
import java.security.SecureRandom
import java.time.Instant
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject
import space.bradenia.app.data.local.AppDatabase
import space.bradenia.app.data.local.entity.MessageEntity
import space.bradenia.app.network.ApiClient

/**
 * Handles exporting and importing of encrypted backups.
 * File format: plaintext(4 bytes "GBK1") + salt(16) + iv(12) + ciphertext.
 */
class BackupRepository(
    private val context: Context,
    private val db: AppDatabase
) {
    /**
     * These values fix the file layout and key derivation; changing any of them makes existing
     * files unreadable, since import slices salt and IV at fixed offsets and rederives the key
     * with the same iteration count.
     */
    private companion object {
        const val PBKDF2_ITERATIONS = 210000
        const val SALT_LENGTH = 16
        const val GCM_IV_LENGTH = 12
    }

    suspend fun exportBackup(myUsername: String, token: String, passphrase: String): ByteArray {
        // 1. Fetch bundle from server
        val bundleResp = ApiClient.call("getBackupBundle", emptyMap(), token)
        // A response without "ok" true leaves the bundle as an empty object, so the export still
        // goes ahead with messages only.
        val bundle = if (bundleResp.optBoolean("ok", false)) bundleResp.getJSONObject("bundle") else JSONObject()

        // 2. Collect all local messages
        val allMessages = JSONArray()
        val peers = db.messageDao().getAllConversationPeers()
        for (peer in peers) {
            val msgs = db.messageDao().getAllForPeerOnce(peer)
            for (m in msgs) {
                allMessages.put(JSONObject().apply {
                    put("id", m.id)
                    put("peerUsername", m.peerUsername)
                    put("direction", m.direction)
                    put("timeIso", m.timeIso)
                    // Nullable fields are written as JSONObject.NULL so the key stays present;
                    // restoreFromPayload reads them back through isNull as Kotlin null.
                    put("text", m.text ?: JSONObject.NULL)
                    put("status", m.status)
                    put("delivered", m.delivered)
                    put("read", m.read)
                    put("messageType", m.messageType)
                    put("mediaPath", m.mediaPath ?: JSONObject.NULL)
                    put("mimeType", m.mimeType ?: JSONObject.NULL)
                    put("fileName", m.fileName ?: JSONObject.NULL)
                    put("durationSeconds", m.durationSeconds ?: JSONObject.NULL)
                    put("ratchetIndex", m.ratchetIndex ?: JSONObject.NULL)
                    put("clientMsgId", m.clientMsgId ?: JSONObject.NULL)
                    put("isGroup", m.isGroup)
                    put("senderUsername", m.senderUsername ?: JSONObject.NULL)
                    put("msgKeyB64", m.msgKeyB64 ?: JSONObject.NULL)
                    put("ivB64", m.ivB64 ?: JSONObject.NULL)
                    put("authTagB64", m.authTagB64 ?: JSONObject.NULL)
                })
            }
        }

        val payload = JSONObject().apply {
            put("bundle", bundle)
            put("messages", allMessages)
            put("exportedAt", Instant.now().toString())
            put("formatVersion", 1)
        }

        // 3. Encrypt payload with passphrase
        val salt = ByteArray(SALT_LENGTH).apply { SecureRandom().nextBytes(this) }
        // A fresh random salt per export means the same passphrase yields a different key in every
        // file.
        val key = deriveKey(passphrase, salt)
        // GCM needs a unique IV per key, so a new 12-byte IV is drawn for each export.
        val iv = ByteArray(GCM_IV_LENGTH).apply { SecureRandom().nextBytes(this) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag length makes doFinal append 16 authentication bytes, so a 1,000-byte UTF-8
        // payload becomes 1,016 ciphertext bytes and a 1,048-byte file.
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        val ciphertext = cipher.doFinal(payload.toString().toByteArray(Charsets.UTF_8))

        // 4. Format: "GBK1" (4 bytes) + salt + iv + ciphertext
        val magic = "GBK1".toByteArray(Charsets.US_ASCII)
        // Layout is 4 tag bytes, salt at offsets 4–19, IV at 20–31 and ciphertext from 32;
        // importBackup slices at these same offsets.
        return magic + salt + iv + ciphertext
    }

    /**
     * Returns false on a bad header, wrong passphrase, altered data or malformed JSON, and true
     * only after every message is upserted; rows written before a failing entry stay stored.
     */
    suspend fun importBackup(fileBytes: ByteArray, passphrase: String): Boolean {
        // 32 is the header length (4 + 16 + 12); a file of exactly 32 bytes passes here but fails
        // tag verification below and returns false.
        if (fileBytes.size < 32) return false
        val magic = String(fileBytes.copyOfRange(0, 4), Charsets.US_ASCII)
        if (magic != "GBK1") return false

        val salt = fileBytes.copyOfRange(4, 20)
        val iv = fileBytes.copyOfRange(20, 32)
        val ciphertext = fileBytes.copyOfRange(32, fileBytes.size)
        val key = deriveKey(passphrase, salt)

        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            // With a wrong passphrase or altered bytes, GCM tag checking makes doFinal throw,
            // which the catch turns into false.
            val plaintext = String(cipher.doFinal(ciphertext), Charsets.UTF_8)
            val payload = JSONObject(plaintext)
            restoreFromPayload(payload)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Only the "messages" array is restored, and a payload without it changes nothing. A missing
     * required key such as id or status makes getString throw and aborts the import. Fields absent
     * from the export (local media path, DH state, reply link) are set to null or false.
     */
    private suspend fun restoreFromPayload(payload: JSONObject) {
        val msgs = payload.optJSONArray("messages") ?: return
        for (i in 0 until msgs.length()) {
            val m = msgs.getJSONObject(i)
            db.messageDao().upsert(MessageEntity(
                id = m.getString("id"),
                peerUsername = m.getString("peerUsername"),
                isGroup = m.optBoolean("isGroup", false),
                senderUsername = m.let { if (it.isNull("senderUsername")) null else it.getString("senderUsername") },
                direction = m.getString("direction"),
                timeIso = m.getString("timeIso"),
                text = m.let { if (it.isNull("text")) null else it.getString("text") },
                status = m.getString("status"),
                delivered = m.getBoolean("delivered"),
                read = m.getBoolean("read"),
                messageType = m.getString("messageType"),
                mediaPath = m.let { if (it.isNull("mediaPath")) null else it.getString("mediaPath") },
                localMediaPath = null,
                mimeType = m.let { if (it.isNull("mimeType")) null else it.getString("mimeType") },
                fileName = m.let { if (it.isNull("fileName")) null else it.getString("fileName") },
                durationSeconds = m.let { if (it.isNull("durationSeconds")) null else it.getInt("durationSeconds") },
                ratchetIndex = m.let { if (it.isNull("ratchetIndex")) null else it.getInt("ratchetIndex") },
                clientMsgId = m.let { if (it.isNull("clientMsgId")) null else it.getString("clientMsgId") },
                dhPublicKey = null,
                dhStepped = false,
                dhGen = null,
                dhGenKey = null,
                msgKeyB64 = m.let { if (it.isNull("msgKeyB64")) null else it.getString("msgKeyB64") },
                ivB64 = m.let { if (it.isNull("ivB64")) null else it.getString("ivB64") },
                authTagB64 = m.let { if (it.isNull("authTagB64")) null else it.getString("authTagB64") },
                replyToId = null
            ))
        }
    }

    /**
     * PBKDF2 with HMAC-SHA256 over 210,000 iterations yields 256 bits, used directly as an AES-256
     * key; the same passphrase and salt always give the same key.
     */
    private fun deriveKey(passphrase: String, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, PBKDF2_ITERATIONS, 256)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return SecretKeySpec(factory.generateSecret(spec).encoded, "AES")
    }
}
