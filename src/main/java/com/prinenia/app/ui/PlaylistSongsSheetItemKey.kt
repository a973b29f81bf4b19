/*
 * Builds each item's key from its index and its song, using the supplied function.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicSong

internal class PlaylistSongsSheetItemKey(
    private val key:   (Int, MusicSong) -> Any?,
    private val items: List<MusicSong>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
