package com.prinenia.app.ui

import com.prinenia.app.data.MusicSong

/** Artist song list key: hands the index and its item to the key function. */
class ArtistSongKey(
    private val key: (Int, MusicSong) -> Any,
    private val items: List<MusicSong>,
) : (Int) -> Any {
    /**
     * Passes the position and the song at it; an index outside items throws.
     */
    override fun invoke(i: Int): Any = key(i, items[i])

}
