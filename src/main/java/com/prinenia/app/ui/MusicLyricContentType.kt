/*
 * Gives the lazy list a content type for each lyric index, and that type is null for every line.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicLyricLine

internal class MusicLyricContentType(private val items: List<MusicLyricLine>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
