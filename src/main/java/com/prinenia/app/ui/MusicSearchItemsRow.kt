package com.prinenia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Song row in the search results list.
internal class MusicSearchItemsRow(private val items: List<MusicSong>, private val scope: CoroutineScope, private val menuSong: MutableState<MusicSong?>, private val message: MutableState<String>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val composer = currentComposer
        val flags = 0
        var dirty = flags
        with (composer) {
            sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
            if (flags and 6 == 0) {
                dirty = dirty or if (changed(itemScope)) 4 else 2
            }
            if (flags and 48 == 0) {
                dirty = dirty or if ((changed(index))) 32 else 16
            }
            if (dirty and 147 xor 146 != 0 || !skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
                }
                val song = items[index]
                startReplaceGroup(1131199922)
                // isPlaying is true only when the repository's current song has the same id and
                // playback is active. A paused current song gives false.
                val isPlaying = (MusicRepo.nowPlaying?.id == song.id && MusicRepo.isPlaying)
                startReplaceGroup(1144874786)
                // The menu lambda is keyed on song so that it records the song this row now shows,
                // not the one it showed when first composed.
                val songChanged = changed(song)
                val currentMenuSong = menuSong
                var menuValue = rememberedValue()
                if (songChanged or (menuValue === Composer.Companion.Empty)) {
                    menuValue = object : Function0<Unit> {
                        override fun invoke() {
                            currentMenuSong.value = song
                        }
                    }
                    updateRememberedValue(menuValue)
                }
                val onMenu = (menuValue as Function0<Unit>)
                endReplaceGroup()
                startReplaceGroup(1144876669)
                // The play lambda is keyed on the scope instance and the song. playSong runs in a
                // coroutine, and its returned string replaces message when it finishes.
                val playChanged = (changedInstance(scope) or changed(song))
                val currentScope = scope
                val currentMessage = message
                var playValue = rememberedValue()
                if (playChanged or (playValue === Composer.Companion.Empty)) {
                    playValue = object : Function0<Unit> {
                        override fun invoke() {
                            currentScope.launch {
                                currentMessage.value = MusicRepo.playSong(song) ?: ""
                            }
                        }
                    }
                    updateRememberedValue(playValue)
                }
                val onPlay = (playValue as Function0<Unit>)
                endReplaceGroup()
                MusicSongRow(song, isPlaying, null, onMenu, onPlay)
                endReplaceGroup()
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
                return
            }
            skipToGroupEnd()
        }
    }
}
