package com.prinenia.app.ui

/** Maps a lazy list index to the key of the item at that index. */
class ItemsKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index must be within items; otherwise the list access throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
