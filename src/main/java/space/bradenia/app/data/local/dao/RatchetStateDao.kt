/*
 * Persists ratchet_state rows by peerUsername: upsert writes or replaces, get reads one peer,
 * getAll reads every row, delete removes that peer's rows.
 */
package space.bradenia.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import space.bradenia.app.data.local.entity.RatchetStateEntity

@Dao
interface RatchetStateDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(state: RatchetStateEntity)

    /**
     * Null when the peer has no stored state.
     */
    @Query("SELECT * FROM ratchet_state WHERE peerUsername = :peer LIMIT 1")
    suspend fun get(peer: String): RatchetStateEntity?

    @Query("SELECT * FROM ratchet_state")
    suspend fun getAll(): List<RatchetStateEntity>

    @Query("DELETE FROM ratchet_state WHERE peerUsername = :peer")
    suspend fun delete(peer: String)
}
