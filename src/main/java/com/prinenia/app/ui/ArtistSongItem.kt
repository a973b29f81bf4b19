/*
 * Draws one artist song row for a list index and marks it as playing when its id matches
 * MusicRepo.nowPlaying. A click starts playback from that index.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong

import kotlinx.coroutines.CoroutineScope

class ArtistSongItem(
    private val items: List<MusicSong>,
    private val songs: MutableState<List<MusicSong>>,
    private val scope: CoroutineScope,
    private val onOpenPlayer: () -> Unit,
) {
    @Composable
    fun Content(itemScope: LazyItemScope, i: Int) {
        val song = items[i]
        val current = MusicRepo.nowPlaying
        val playing = current?.id == song.id
        // The clicked index i is given to playAt together with songs, not items.
        ArtistSongRow(song, i, playing) { playAt(scope, songs, onOpenPlayer, i) }
    }
}
