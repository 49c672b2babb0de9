package space.bradenia.app.ui

import kotlin.jvm.internal.Lambda

/**
 * Gives every item the same null content type, so all rows share one type.
 */
object ItemsDefaultContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
