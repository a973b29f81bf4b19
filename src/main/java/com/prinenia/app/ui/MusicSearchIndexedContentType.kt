/*
 * Gives every hint row a null content type after indexing items, so an out-of-range index throws.
 */
package com.prinenia.app.ui


internal class MusicSearchIndexedContentType(private val items: List<Pair<String, String>>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
