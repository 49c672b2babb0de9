package space.bradenia.app.data

import java.util.concurrent.ConcurrentHashMap
import space.bradenia.app.data.local.entity.MessageEntity

/** Simple in-memory session cache for the message list per conversation. No permanent offline storage. */
object ConversationCache {

    /**
     * Keyed by peer or group id; each put replaces the whole list for that key rather than
     * merging.
     */
    private val map = ConcurrentHashMap<String, List<MessageEntity>>()

    fun get(peerOrGroupId: String): List<MessageEntity> = map[peerOrGroupId] ?: emptyList()

    fun put(peerOrGroupId: String, rows: List<MessageEntity>) {
        map[peerOrGroupId] = rows
    }

    /**
     * A null id wipes every conversation; otherwise only that key is removed.
     */
    fun clear(peerOrGroupId: String? = null) {
        if (peerOrGroupId == null) map.clear() else map.remove(peerOrGroupId)
    }
}
