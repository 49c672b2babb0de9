/*
 * Holds a single SQLCipher-encrypted Room database for peer keys, messages, ratchet state, group
 * sender keys, pinned chats and tombstones, opened with a passphrase from DbPassphraseManager.
 * getInstance builds the database lazily and caches it for the process, and every other method
 * goes through that cache. The transfer export writes all message and ratchet rows into one JSON
 * object tagged "bradenia_transfer_v1", and the import reads that same shape back and upserts it.
 * wipe closes and forgets the cached instance, deletes the file and clears the passphrase, so the
 * next getInstance call builds from scratch.
 */
package space.bradenia.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import java.io.File
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SupportFactory
import space.bradenia.app.data.local.dao.GroupSenderKeyStateDao
import space.bradenia.app.data.local.dao.MessageDao
import space.bradenia.app.data.local.dao.PeerKeyDao
import space.bradenia.app.data.local.dao.PinnedChatDao
import space.bradenia.app.data.local.dao.RatchetStateDao
import space.bradenia.app.data.local.entity.GroupSenderKeyStateEntity
import space.bradenia.app.data.local.entity.MessageEntity
import space.bradenia.app.data.local.entity.PeerKeyEntity
import space.bradenia.app.data.local.entity.PinnedChatEntity
import space.bradenia.app.data.local.entity.RatchetStateEntity
import space.bradenia.app.data.local.entity.TombstoneEntity

/**
 * With fallbackToDestructiveMigration below, raising this version without a matching Room
 * migration drops and recreates every table on upgrade, which loses all stored rows.
 */
@Database(
    entities = [PeerKeyEntity::class, MessageEntity::class, RatchetStateEntity::class, GroupSenderKeyStateEntity::class, PinnedChatEntity::class, TombstoneEntity::class],
    version = 15,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun peerKeyDao(): PeerKeyDao
    abstract fun messageDao(): MessageDao
    abstract fun ratchetStateDao(): RatchetStateDao
    abstract fun groupSenderKeyStateDao(): GroupSenderKeyStateDao
    abstract fun pinnedChatDao(): PinnedChatDao

    companion object {
        /**
         * Makes the assignment done inside the lock visible to threads that read instance on the
         * unlocked fast path in getInstance.
         */
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Uses double-checked locking. The first read skips the lock once the database exists. The
         * second read inside the lock stops two racing threads from each building their own
         * database.
         */
        fun getInstance(context: Context): AppDatabase {
            return instance ?: synchronized(this) {
                instance ?: build(context).also { instance = it }
            }
        }

        private fun build(context: Context): AppDatabase {
            // The SQLCipher native libraries must be loaded before SupportFactory opens the file,
            // so this call has to stay first.
            SQLiteDatabase.loadLibs(context)
            // The same passphrase has to come back on every launch, because an existing SQLCipher
            // file cannot be read with a different key.
            val passphrase = DbPassphraseManager.getOrCreatePassphrase(context)
            val factory = SupportFactory(passphrase)
            // The file name here must match the one used in dbFilePath and wipe.
            // applicationContext keeps the cached singleton from holding on to a shorter-lived
            // context.
            return Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "bradenia_encrypted.db"
            ).openHelperFactory(factory)
                .fallbackToDestructiveMigration()
                .build()
        }

        /**
         * Only resolves where the file lives and does not open or create the database.
         */
        fun dbFilePath(context: Context): File {
            return context.getDatabasePath("bradenia_encrypted.db")
        }

        /**
         * runBlocking blocks the calling thread until the suspend export finishes, and it throws
         * InterruptedException if that thread is interrupted while waiting.
         */
        @Throws(InterruptedException::class)
        fun exportRekeyedCopyForTransfer(context: Context, sessionKeyBytes: ByteArray): ByteArray {
            // Exports the JSON transfer payload; sessionKeyBytes is not used.
            return kotlinx.coroutines.runBlocking { exportTransferJsonBytes(context) }
        }

        /**
         * Throws unsupported_transfer_payload when the text does not start with "{" after leading
         * whitespace, or when it parses but its format field is not "bradenia_transfer_v1". Any
         * parse or database error inside the try is rethrown as json_import_failed.
         */
        fun importRekeyedTransferBytes(context: Context, dbBytes: ByteArray, sessionKeyBytes: ByteArray) {
            // Only the JSON transfer payload is accepted.
            val asText = runCatching { dbBytes.toString(Charsets.UTF_8) }.getOrNull()
            if (asText != null && asText.trimStart().startsWith("{")) {
                try {
                    val root = org.json.JSONObject(asText)
                    if (root.optString("format") == "bradenia_transfer_v1") {
                        kotlinx.coroutines.runBlocking {
                            val db = getInstance(context)
                            val arr = root.getJSONArray("messages")
                            // A missing id or peerUsername makes getString throw, which aborts the
                            // whole import. Absent optional fields fall back to direction "in",
                            // status "sent", messageType "text" and an empty timeIso. read and
                            // delivered are forced to true, and the local, ratchet, DH and reply
                            // fields are reset no matter what the payload holds.
                            val list = buildList(arr.length()) {
                                for (i in 0 until arr.length()) {
                                    val o = arr.getJSONObject(i)
                                    add(
                                        MessageEntity(
                                            id = o.getString("id"),
                                            peerUsername = o.getString("peerUsername"),
                                            isGroup = o.optBoolean("isGroup", false),
                                            senderUsername = if (o.isNull("senderUsername")) null else o.optString("senderUsername"),
                                            direction = o.optString("direction", "in"),
                                            timeIso = o.optString("timeIso", ""),
                                            text = if (o.isNull("text")) null else o.optString("text"),
                                            status = o.optString("status", "sent"),
                                            read = true,
                                            delivered = true,
                                            messageType = o.optString("messageType", "text"),
                                            mediaPath = if (o.isNull("mediaPath")) null else o.optString("mediaPath"),
                                            localMediaPath = null,
                                            mimeType = if (o.isNull("mimeType")) null else o.optString("mimeType"),
                                            fileName = if (o.isNull("fileName")) null else o.optString("fileName"),
                                            durationSeconds = if (o.isNull("durationSeconds")) null else o.optInt("durationSeconds"),
                                            ratchetIndex = null,
                                            clientMsgId = null,
                                            dhPublicKey = null,
                                            dhStepped = false,
                                            dhGen = null,
                                            dhGenKey = null,
                                            msgKeyB64 = if (o.isNull("msgKeyB64")) null else o.optString("msgKeyB64"),
                                            ivB64 = if (o.isNull("ivB64")) null else o.optString("ivB64"),
                                            authTagB64 = if (o.isNull("authTagB64")) null else o.optString("authTagB64"),
                                            replyToId = null
                                        )
                                    )
                                }
                            }
                            // Messages are written before any ratchet row, so a failure while
                            // parsing ratchets leaves the imported messages already stored. Upsert
                            // replaces any existing row that has the same id.
                            if (list.isNotEmpty()) db.messageDao().upsertAll(list)
                            // A payload with no ratchets array counts as a complete import. This
                            // return only leaves the runBlocking lambda, and the function then
                            // returns below.
                            val ratchets = root.optJSONArray("ratchets") ?: return@runBlocking
                            for (i in 0 until ratchets.length()) {
                                val r = ratchets.getJSONObject(i)
                                // Each ratchet is upserted on its own call. The chain keys,
                                // indexes and root key are required. recvChainGeneration defaults
                                // to 0 and skippedKeysJson defaults to "{}".
                                db.ratchetStateDao().upsert(
                                    RatchetStateEntity(
                                        peerUsername = r.getString("peerUsername"),
                                        sendChainB64 = r.getString("sendChainB64"),
                                        sendIndex = r.getInt("sendIndex"),
                                        recvChainB64 = r.getString("recvChainB64"),
                                        recvIndex = r.getInt("recvIndex"),
                                        rootKeyB64 = r.getString("rootKeyB64"),
                                        theirKnownKeyJwk = if (r.isNull("theirKnownKeyJwk")) null else r.optString("theirKnownKeyJwk"),
                                        sendMixedKeyJwk = if (r.isNull("sendMixedKeyJwk")) null else r.optString("sendMixedKeyJwk"),
                                        myRatchetPrivateJwk = if (r.isNull("myRatchetPrivateJwk")) null else r.optString("myRatchetPrivateJwk"),
                                        myRatchetPublicJwk = if (r.isNull("myRatchetPublicJwk")) null else r.optString("myRatchetPublicJwk"),
                                        recvChainGeneration = r.optInt("recvChainGeneration", 0),
                                        skippedKeysJson = r.optString("skippedKeysJson", "{}")
                                    )
                                )
                            }
                        }
                        // Returning here keeps a successful import from falling through to the
                        // unsupported-payload throw.
                        return
                    }
                } catch (e: Exception) {
                    throw IllegalStateException("json_import_failed: ${e.message}", e)
                }
            }
            throw IllegalStateException("unsupported_transfer_payload")
        }

        /**
         * Produces exactly the shape that importRekeyedTransferBytes parses. A failure reading
         * messages propagates to the caller, while a failure reading ratchet state only yields an
         * empty ratchets array.
         */
        suspend fun exportTransferJsonBytes(context: Context): ByteArray {
            val db = getInstance(context)
            val messages = db.messageDao().getAllMessages()
            val ratchets = try {
                db.ratchetStateDao().getAll()
            } catch (e: Exception) {
                emptyList()
            }
            val arr = org.json.JSONArray()
            for (m in messages) {
                val o = org.json.JSONObject()
                o.put("id", m.id)
                o.put("peerUsername", m.peerUsername)
                o.put("direction", m.direction)
                o.put("messageType", m.messageType)
                // Nulls are written as JSON null so the importer's isNull checks map them back to
                // null. For example, a null text becomes "text": null and is read back as null,
                // whereas optString alone on that value would return the string "null".
                o.put("text", m.text ?: org.json.JSONObject.NULL)
                o.put("timeIso", m.timeIso)
                o.put("isGroup", m.isGroup)
                o.put("senderUsername", m.senderUsername ?: org.json.JSONObject.NULL)
                o.put("mediaPath", m.mediaPath ?: org.json.JSONObject.NULL)
                o.put("fileName", m.fileName ?: org.json.JSONObject.NULL)
                o.put("mimeType", m.mimeType ?: org.json.JSONObject.NULL)
                o.put("durationSeconds", m.durationSeconds ?: org.json.JSONObject.NULL)
                o.put("status", m.status)
                // This field is exported, but the importer ignores it and stores null for
                // localMediaPath.
                o.put("localMediaPath", m.localMediaPath ?: org.json.JSONObject.NULL)
                o.put("msgKeyB64", m.msgKeyB64 ?: org.json.JSONObject.NULL)
                o.put("ivB64", m.ivB64 ?: org.json.JSONObject.NULL)
                o.put("authTagB64", m.authTagB64 ?: org.json.JSONObject.NULL)
                arr.put(o)
            }
            val ratchetArr = org.json.JSONArray()
            for (r in ratchets) {
                val ro = org.json.JSONObject()
                ro.put("peerUsername", r.peerUsername)
                ro.put("sendChainB64", r.sendChainB64)
                ro.put("sendIndex", r.sendIndex)
                ro.put("recvChainB64", r.recvChainB64)
                ro.put("recvIndex", r.recvIndex)
                ro.put("rootKeyB64", r.rootKeyB64)
                ro.put("theirKnownKeyJwk", r.theirKnownKeyJwk ?: org.json.JSONObject.NULL)
                ro.put("sendMixedKeyJwk", r.sendMixedKeyJwk ?: org.json.JSONObject.NULL)
                ro.put("myRatchetPrivateJwk", r.myRatchetPrivateJwk ?: org.json.JSONObject.NULL)
                ro.put("myRatchetPublicJwk", r.myRatchetPublicJwk ?: org.json.JSONObject.NULL)
                ro.put("recvChainGeneration", r.recvChainGeneration)
                ro.put("skippedKeysJson", r.skippedKeysJson)
                ratchetArr.put(ro)
            }
            val root = org.json.JSONObject()
            root.put("format", "bradenia_transfer_v1")
            root.put("messages", arr)
            root.put("ratchets", ratchetArr)
            // The importer decodes these bytes with the same UTF-8 charset, so the two sides must
            // keep matching encodings.
            return root.toString().toByteArray(Charsets.UTF_8)
        }

        private fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

        /**
         * Closing first releases the open file before it is deleted. Clearing instance makes the
         * next getInstance build a new database instead of returning the closed one. The
         * passphrase is removed last, after the file it protects is gone.
         */
        fun wipe(context: Context) {
            instance?.close()
            instance = null
            context.deleteDatabase("bradenia_encrypted.db")
            DbPassphraseManager.clearPassphrase(context)
        }
    }
}
