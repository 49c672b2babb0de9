package space.bradenia.app.data.local.entity

import androidx.room.Entity

/**
 * One row per sender per group, enforced by the composite key.
 */
@Entity(tableName = "group_sender_key_state", primaryKeys = ["groupId", "senderUsername"])
data class GroupSenderKeyStateEntity(
    val groupId: String,
    val senderUsername: String,
    val chainKeyB64: String,
    val chainIndex: Int, // Next chain index to use/expect
    val keyVersion: Int  // The key version these session keys belong to
)
