package space.bradenia.app.share

// Maps a list index to the content type of the item at that index.
class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException, and the lookup runs again on every
     * call.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
