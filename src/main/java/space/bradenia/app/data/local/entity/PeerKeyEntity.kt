/*
 * Room table keeping one public key, as JWK JSON, and its fingerprint per username, the primary
 * key.
 */
package space.bradenia.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "peer_keys")
data class PeerKeyEntity(
    @PrimaryKey val username: String,
    val publicKeyJwkJson: String,
    val fingerprint: String,
    val keyChangedUnacked: Boolean = false
)
