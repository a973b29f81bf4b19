/*
 * Draws one song row in a lazy list by index and builds remembered menu and action click objects.
 * It marks the row as playing from MusicRepo state.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong
import kotlinx.coroutines.CoroutineScope

internal class SongItemContent(
    private val items: List<MusicSong>,
    private val coroutineScope: CoroutineScope,
    private val menuSong: MutableState<MusicSong?>,
    private val message: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val song = items[index]
        // A row shows as playing only when its id matches the current song and playback is active,
        // so a paused current song shows as not playing.
        val isNowPlaying = MusicRepo.nowPlaying?.id == song.id && MusicRepo.isPlaying
        val onMenu = remember(song) { SongMenuClick(song, menuSong) }
        val onAction = remember(coroutineScope, song) { SongActionClick(song, coroutineScope, message) }
        MusicSongRow(
            song = song,
            isPlaying = isNowPlaying,
            onMenu = onMenu,
            onAction = onAction,
        )
    }
}
