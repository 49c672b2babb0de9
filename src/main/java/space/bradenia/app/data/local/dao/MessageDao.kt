/*
 * Reads and writes the messages table and the deleted_message_ids tombstone table through Room.
 * Most queries order by timeIso. When a row's timeIso is empty, it sorts by its createdAtLocal
 * milliseconds instead, rendered as an ISO-style UTC string, so rows without timeIso still sort
 * among the others. applyTombstone removes a message and records its id with a deletion time in
 * one transaction. getLatestTombstoneCheckpoint then reports the newest recorded time.
 */
package space.bradenia.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import space.bradenia.app.data.local.entity.MessageEntity
import space.bradenia.app.data.local.entity.TombstoneEntity

@Dao
interface MessageDao {
    /**
     * Only the 50 newest rows are emitted, newest timeIso first.
     */
    @Query("SELECT * FROM messages WHERE peerUsername = :peer ORDER BY COALESCE(NULLIF(timeIso, ''), strftime('%Y-%m-%dT%H:%M:%fZ', createdAtLocal / 1000.0, 'unixepoch')) DESC LIMIT 50")
    fun observeConversation(peer: String): Flow<List<MessageEntity>>

    /**
     * Only rows that carry a media path.
     */
    @Query("SELECT * FROM messages WHERE peerUsername = :peer AND mediaPath IS NOT NULL ORDER BY COALESCE(NULLIF(timeIso, ''), strftime('%Y-%m-%dT%H:%M:%fZ', createdAtLocal / 1000.0, 'unixepoch')) DESC")
    fun observeSharedMedia(peer: String): Flow<List<MessageEntity>>

    /**
     * Oldest first, unlike the other ordered reads. createdAtLocal is divided by 1000.0, so 1500
     * becomes 1.5 seconds and formats with a fraction ending in .500Z. The fallback and timeIso
     * are compared as text, so they interleave correctly only when timeIso uses the same layout.
     */
    @Query("SELECT * FROM messages WHERE peerUsername = :peer ORDER BY COALESCE(NULLIF(timeIso, ''), strftime('%Y-%m-%dT%H:%M:%fZ', createdAtLocal / 1000.0, 'unixepoch')) ASC")
    suspend fun getAllForPeerOnce(peer: String): List<MessageEntity>

    /**
     * Uses the same order as observeConversation, so it returns the row that list shows first, or
     * null when the peer has no rows.
     */
    @Query("SELECT * FROM messages WHERE peerUsername = :peer ORDER BY COALESCE(NULLIF(timeIso, ''), strftime('%Y-%m-%dT%H:%M:%fZ', createdAtLocal / 1000.0, 'unixepoch')) DESC LIMIT 1")
    suspend fun getLatestForPeer(peer: String): MessageEntity?

    @Query("SELECT * FROM messages ORDER BY COALESCE(NULLIF(timeIso, ''), strftime('%Y-%m-%dT%H:%M:%fZ', createdAtLocal / 1000.0, 'unixepoch')) DESC")
    suspend fun getAllMessages(): List<MessageEntity>

    /**
     * Null when no row has this id.
     */
    @Query("SELECT * FROM messages WHERE id = :msgId LIMIT 1")
    suspend fun getById(msgId: String): MessageEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(message: MessageEntity)

    /**
     * Each row replaces any existing row with the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(messages: List<MessageEntity>)

    /**
     * Passing null clears the column; an unknown id updates nothing.
     */
    @Query("UPDATE messages SET reactions = :reactionsJson WHERE id = :msgId")
    suspend fun updateReactions(msgId: String, reactionsJson: String?)

    /**
     * Deletes without recording a tombstone, whereas applyTombstone does both.
     */
    @Query("DELETE FROM messages WHERE id = :msgId")
    suspend fun deleteById(msgId: String)

    /**
     * Rows whose timeIso is empty are skipped; ordering is by text, so it holds only while
     * the stored timestamps compare correctly as strings.
     */
    @Query("SELECT timeIso FROM messages WHERE peerUsername = :peer AND timeIso IS NOT '' ORDER BY timeIso DESC LIMIT 1")
    suspend fun getLatestSyncTime(peer: String): String?

    @Query("DELETE FROM messages WHERE peerUsername = :peer")
    suspend fun deleteAllForPeer(peer: String)

    /**
     * REPLACE lets a tombstone be written again for the same key without a conflict error.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTombstone(tombstone: TombstoneEntity)

    /**
     * MAX compares the strings as text. With no tombstones it returns a fixed epoch-start string
     * instead of null, which keeps the return type non-null.
     */
    @Query("SELECT COALESCE(MAX(deletedAtIso), '1970-01-01T00:00:00') FROM deleted_message_ids")
    suspend fun getLatestTombstoneCheckpoint(): String

    /**
     * The delete and the tombstone insert commit together, so a failure in either leaves neither
     * applied.
     */
    @Transaction
    suspend fun applyTombstone(msgId: String, deletedAtIso: String) {
        deleteById(msgId)
        insertTombstone(TombstoneEntity(msgId, deletedAtIso))
    }

    /**
     * Both flags are overwritten together, so callers must pass the current value of the one they
     * do not mean to change.
     */
    @Query("UPDATE messages SET delivered = :delivered, `read` = :read WHERE id = :msgId")
    suspend fun updateDeliveryStatus(msgId: String, delivered: Boolean, read: Boolean)

    /**
     * Outgoing rows still holding an empty timeIso.
     */
    @Query("SELECT id FROM messages WHERE peerUsername = :peer AND direction = 'out' AND timeIso = ''")
    suspend fun getUnconfirmedOutgoingIds(peer: String): List<String>

    /**
     * Same query as getLatestForPeer.
     */
    @Query("SELECT * FROM messages WHERE peerUsername = :peer ORDER BY COALESCE(NULLIF(timeIso, ''), strftime('%Y-%m-%dT%H:%M:%fZ', createdAtLocal / 1000.0, 'unixepoch')) DESC LIMIT 1")
    suspend fun getLastMessage(peer: String): MessageEntity?

    @Query("SELECT DISTINCT peerUsername FROM messages")
    suspend fun getAllConversationPeers(): List<String>
}
