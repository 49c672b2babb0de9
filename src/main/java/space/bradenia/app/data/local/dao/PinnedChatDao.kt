package space.bradenia.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import space.bradenia.app.data.local.entity.PinnedChatEntity

/**
 * Pinned chats are keyed by `key`, quoted because KEY is an SQL keyword.
 */
@Dao
interface PinnedChatDao {
    /**
     * Emits again after every change to the table, ordered by pinlst ascending.
     */
    @Query("SELECT * FROM pinned_chats ORDER BY pinlst ASC")
    fun observeAll(): Flow<List<PinnedChatEntity>>

    @Query("SELECT * FROM pinned_chats WHERE `key` = :key LIMIT 1")
    suspend fun get(key: String): PinnedChatEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: PinnedChatEntity)

    /**
     * Does nothing when the key is not pinned.
     */
    @Query("DELETE FROM pinned_chats WHERE `key` = :key")
    suspend fun unpin(key: String)
}
