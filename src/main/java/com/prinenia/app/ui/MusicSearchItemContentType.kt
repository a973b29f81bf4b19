/*
 * Wraps a per-item content-type function so callers look items up by their index in `items`.
 */
package com.prinenia.app.ui

class MusicSearchItemContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
