package space.bradenia.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Stored ratchet state for each DM peer.
 * Chain and root keys are stored as Base64 strings.
 */
@Entity(tableName = "ratchet_state")
data class RatchetStateEntity(
    @PrimaryKey val peerUsername: String,
    val sendChainB64: String,
    val sendIndex: Int,
    val recvChainB64: String,
    val recvIndex: Int,
    val rootKeyB64: String,
    val theirKnownKeyJwk: String?,
    val sendMixedKeyJwk: String?,
    val myRatchetPrivateJwk: String?,
    val myRatchetPublicJwk: String?,
    /** Generation of the receive chain. Starts at 0. */
    val recvChainGeneration: Int = 0,
    /** JSON object of skipped message keys; empty by default. */
    val skippedKeysJson: String = "{}",
)
