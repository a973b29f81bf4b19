/*
 * Wraps a per-item key function so callers look items up by index; an index outside `items`
 * throws.
 */
package com.prinenia.app.ui

class MusicSearchItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
