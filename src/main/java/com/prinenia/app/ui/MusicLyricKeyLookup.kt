/*
 * Builds a list key for each lyric index by passing the index and its line to the key function.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicLyricLine

internal class MusicLyricKeyLookup(private val key: (Int, MusicLyricLine) -> Any, private val items: List<MusicLyricLine>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
