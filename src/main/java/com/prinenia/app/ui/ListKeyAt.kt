/*
 * Maps a list index to the key lambda's result for that playlist in items.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicUserPlaylist

internal class ListKeyAt(
    private val key: (MusicUserPlaylist) -> Any,
    private val items: List<MusicUserPlaylist>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
