/*
 * Maps a list index to the content-type lambda's result for that playlist; an out-of-range index
 * throws.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicUserPlaylist

internal class ListContentTypeAt(
    private val contentType: (MusicUserPlaylist) -> Any?,
    private val items: List<MusicUserPlaylist>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
