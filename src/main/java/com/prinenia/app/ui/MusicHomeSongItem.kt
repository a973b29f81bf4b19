/*
 * Renders one row of the home song list by index. The row counts as playing only when MusicRepo's
 * current song has the same id and playback is on.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong

import kotlinx.coroutines.CoroutineScope

internal class MusicHomeSongItem(private val items: List<MusicSong>, private val scope: CoroutineScope, private val menuSong: MutableState<MusicSong?>, private val message: MutableState<String>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val song = items[index]
        val playing = (MusicRepo.nowPlaying?.id == song.id && MusicRepo.isPlaying)
        // The first callback stores the song in menuSong. The second builds a MusicHomeSongAction
        // with the shared scope and message state and runs it at once.
        MusicSongRow(song, playing, "猫友推荐", { menuSong.value = song }, { MusicHomeSongAction(song, scope, message)() })
    }
}
