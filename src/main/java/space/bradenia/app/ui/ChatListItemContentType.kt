package space.bradenia.app.ui

import kotlin.jvm.internal.Lambda

/**
 * Maps a list index to the content type of the item at that index.
 */
class ChatListItemContentType(private val contentType: (Any?) -> Any?,
        private val items: List<*>) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
