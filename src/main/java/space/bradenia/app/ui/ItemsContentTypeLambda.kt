/*
 * Turns a per-invite content-type function into an index-based one; invoke reads items[index], so
 * an out-of-range index throws.
 */
package space.bradenia.app.ui

import kotlin.jvm.internal.Lambda
import space.bradenia.app.data.GroupChatRepository

class ItemsContentTypeLambda(
    private val contentType: (GroupChatRepository.GroupInvite) -> Any?,
    private val items: List<GroupChatRepository.GroupInvite>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
