/*
 * Click action that stores its song in the shared menu state, replacing any previous selection
 * each time it runs.
 */
package com.prinenia.app.ui

import androidx.compose.runtime.MutableState
import com.prinenia.app.data.MusicSong

internal class SetMenuSongAction(
    private val song: MusicSong,
    private val menuSong: MutableState<MusicSong?>
) : () -> Unit {
    override fun invoke() {
        menuSong.value = song
    }
}
