/*
 * Room table holding one row per chat message, keeping its displayed content alongside the ratchet
 * and key fields stored with it.
 */
package space.bradenia.app.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index serves lookups by peer plus ratchet index, or by peer alone as its leading
 * column; the second speeds lookups by client message id, which is nullable and not unique.
 */
@Entity(
    tableName = "messages",
    indices = [
        Index(value = ["peerUsername", "ratchetIndex"]),
        Index(value = ["clientMsgId"]),
    ],
)
/**
 * createdAtLocal takes the device clock when the object is constructed, not when Room writes the
 * row.
 */
data class MessageEntity(
    @PrimaryKey val id: String,
    val peerUsername: String,
    val isGroup: Boolean = false,
    val senderUsername: String? = null,
    val direction: String,
    val timeIso: String,
    val text: String?,
    val status: String,
    val delivered: Boolean,
    val read: Boolean,
    val messageType: String,
    val mediaPath: String?,
    val localMediaPath: String?,
    val mimeType: String?,
    val fileName: String?,
    val durationSeconds: Int?,

    val ratchetIndex: Int?,
    val clientMsgId: String?,
    val dhPublicKey: String?,
    val dhStepped: Boolean,
    val dhGen: Int?,
    val dhGenKey: String?,
    // E2EE message key material
    val msgKeyB64: String? = null,
    val ivB64: String? = null,
    val authTagB64: String? = null,

    val replyToId: String?,
    val replyFrom: String? = null,
    val replyPreview: String? = null,
    val replyKind: String? = null,

    // Serialized reactions
    val reactions: String? = null,

    val createdAtLocal: Long = System.currentTimeMillis()
)
