/*
 * Draws one search-result song through MusicSongRow. The row is marked as playing only when
 * MusicRepo's current song has the same id and playback is active.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Song row in the search results list.
internal class MusicSearchItemsRow(private val items: List<MusicSong>, private val scope: CoroutineScope, private val menuSong: MutableState<MusicSong?>, private val message: MutableState<String>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val song = items[index]
        val isPlaying = (MusicRepo.nowPlaying?.id == song.id && MusicRepo.isPlaying)
        val onMenu = remember(song) { { menuSong.value = song } }
        // The play action launches on the supplied scope so that playSong runs outside
        // composition. The lambda is remembered per scope and song.
        val onPlay = remember<() -> Unit>(scope, song) {
            {
                scope.launch {
                    // A non-null return from playSong becomes the message, and null clears it.
                    message.value = MusicRepo.playSong(song) ?: ""
                }
            }
        }
        MusicSongRow(song, isPlaying, null, onMenu, onPlay)
    }
}
