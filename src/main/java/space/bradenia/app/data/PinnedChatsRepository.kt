/*
 * Pins and unpins conversations and reports pinned state through the app database's pinned-chat
 * DAO, which is looked up from the application context on every call; the pinned keys can also be
 * watched as a flow of sets.
 */
package space.bradenia.app.data

import android.content.Context
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import space.bradenia.app.BradeniaApplication
import space.bradenia.app.data.local.dao.PinnedChatDao
import space.bradenia.app.data.local.entity.PinnedChatEntity

/** Repository for pinned chats, keyed by conversation key. */
object PinnedChatsRepository {
    /**
     * Throws ClassCastException if the application object isn't a BradeniaApplication.
     */
    private fun dao(context: Context): PinnedChatDao = (context.applicationContext as BradeniaApplication).database.pinnedChatDao()

    suspend fun isPinned(context: Context, conversationKey: String): Boolean =
        dao(context).get(conversationKey) != null

    suspend fun pin(context: Context, conversationKey: String, isGroup: Boolean) {
        // Records the pin time as an ISO-8601 string from Instant.toString.
        dao(context).upsert(PinnedChatEntity(conversationKey, isGroup, Instant.now().toString()))
    }

    suspend fun unpin(context: Context, conversationKey: String) {
        dao(context).unpin(conversationKey)
    }

    fun observePinnedKeys(context: Context): Flow<Set<String>> =
        dao(context).observeAll().map { list -> list.map { it.conversationKey }.toSet() }
}
