package space.bradenia.app.ui

import kotlin.jvm.internal.Lambda

/**
 * Maps a list index to the key of the item at that index.
 */
class ChatListItemKey(private val key: (Any?) -> Any?,
        private val items: List<*>) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
