package com.prinenia.app.ui

import com.prinenia.app.data.MusicSong

/** Artist song list content type: null for every item. */
class ArtistSongContentType(
    private val items: List<MusicSong>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The lookup still runs, so an out-of-range index throws; null gives every row one shared
        // content type.
        items[i]
        return null
    }

}
