package space.bradenia.app.ui

/**
 * Maps a list index to the key of that item.
 */
private class ItemKeyLambda(private val key: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
