package space.bradenia.app.share

// Maps a list index to the key of the item at that index.
class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException, and items is read at each call.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
