/*
 * Maps a list index to the key lambda's result for that song in items.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicSong

internal class SongsKeyAt(
    private val key: (MusicSong) -> Any,
    private val items: List<MusicSong>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
