/*
 * Builds lazy-list keys by passing each index and its hint pair to key.
 */
package com.prinenia.app.ui


internal class MusicSearchIndexedKey(private val key: (Int, Pair<String, String>) -> Any, private val items: List<Pair<String, String>>) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
