/*
 * Turns a per-playlist key function into an index-based one by looking up items[index] first.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicUserPlaylist

class MusicHomeDiscoverKey(
    private val key: (MusicUserPlaylist) -> Any,
    private val items: List<MusicUserPlaylist>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
