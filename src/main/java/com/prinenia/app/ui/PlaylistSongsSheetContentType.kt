/*
 * Returns null as each index's content type; the lookup still rejects out-of-range indices.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicSong

internal class PlaylistSongsSheetContentType(
    private val items: List<MusicSong>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? { items[index]; return null }
}
