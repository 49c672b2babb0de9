package space.bradenia.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import space.bradenia.app.data.local.entity.PinnedChatEntity

/**
 * Pinned chats are looked up by conversationKey.
 */
@Dao
interface PinnedChatDao {
    /**
     * Emits again after every change to the table, ordered by pinnedAtIso ascending.
     */
    @Query("SELECT * FROM pinned_chats ORDER BY pinnedAtIso ASC")
    fun observeAll(): Flow<List<PinnedChatEntity>>

    @Query("SELECT * FROM pinned_chats WHERE conversationKey = :key LIMIT 1")
    suspend fun get(key: String): PinnedChatEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: PinnedChatEntity)

    /**
     * Does nothing when the key is not pinned.
     */
    @Query("DELETE FROM pinned_chats WHERE conversationKey = :key")
    suspend fun unpin(key: String)
}
