package space.bradenia.app.ui

import kotlin.jvm.internal.Lambda

/**
 * Key function that always returns null, whatever the item.
 */
object ChatListNullKey : Lambda<Void?>(1), (Any?) -> Void? {
    override fun invoke(it: Any?): Void? {
        return null
    }
}
