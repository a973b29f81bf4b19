package com.prinenia.app.ui

/** Maps a lazy list index to the content type of the item at that index. */
class ItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Looks up the item first, so an out-of-range index throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
