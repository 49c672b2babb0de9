/*
 * Room table of pinned chats, one row per conversation key and group flag.
 */
package space.bradenia.app.data.local.entity

import androidx.room.Entity

/**
 * The composite key lets a direct chat and a group share a conversationKey.
 */
@Entity(
    tableName = "pinned_chats",
    primaryKeys = ["conversationKey", "isGroup"]
)
data class PinnedChatEntity(
    val conversationKey: String,
    val isGroup: Boolean,
    val pinnedAtIso: String,
)
