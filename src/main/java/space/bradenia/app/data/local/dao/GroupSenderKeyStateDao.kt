/*
 * Keeps per-group, per-sender chain state keyed by the pair groupId and senderUsername, and lets
 * callers write it, read one pair back, or clear one sender or a whole group.
 */
package space.bradenia.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import space.bradenia.app.data.local.entity.GroupSenderKeyStateEntity

@Dao
interface GroupSenderKeyStateDao {
    /**
     * REPLACE overwrites any row with the same groupId and senderUsername.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(state: GroupSenderKeyStateEntity)

    @Query("SELECT * FROM group_sender_key_state WHERE groupId = :groupId AND senderUsername = :senderUsername")
    suspend fun get(groupId: String, senderUsername: String): GroupSenderKeyStateEntity?

    @Query("DELETE FROM group_sender_key_state WHERE groupId = :groupId AND senderUsername = :senderUsername")
    suspend fun delete(groupId: String, senderUsername: String)

    /**
     * Removes every sender's row for the group in one statement.
     */
    @Query("DELETE FROM group_sender_key_state WHERE groupId = :groupId")
    suspend fun deleteAllForGroup(groupId: String)
}
