/*
 * Stores and reads peer_keys rows by username; upsert replaces any matching row and get returns
 * null when none matches.
 */
package space.bradenia.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import space.bradenia.app.data.local.entity.PeerKeyEntity

@Dao
interface PeerKeyDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: PeerKeyEntity)

    @Query("SELECT * FROM peer_keys WHERE username = :username LIMIT 1")
    suspend fun get(username: String): PeerKeyEntity?
}
