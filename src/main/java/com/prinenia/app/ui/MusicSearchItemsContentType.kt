/*
 * Maps a list index to the content type of that item.
 */
package com.prinenia.app.ui

internal class MusicSearchItemsContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
