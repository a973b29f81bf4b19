/*
 * Turns a per-item key function into an index-based key lookup over a list.
 */
package com.prinenia.app.ui

class AllPlaylistsItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override fun invoke(index: Int) = key(items[index])
}
