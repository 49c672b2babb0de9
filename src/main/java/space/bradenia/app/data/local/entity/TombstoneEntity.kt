package space.bradenia.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A deleted message ID together with the time it was deleted. */
@Entity(tableName = "deleted_message_ids")
data class TombstoneEntity(
    @PrimaryKey val msgId: String,
    val deletedAtIso: String,
)
