/*
 * Invoking this handler sets menuSong to its bound song; invoking it again writes the same value.
 */
package com.prinenia.app.ui

import androidx.compose.runtime.MutableState
import com.prinenia.app.data.MusicSong

internal class SongMenuClick(
    private val song: MusicSong,
    private val menuSong: MutableState<MusicSong?>
) : () -> Unit {
    override fun invoke() {
        menuSong.value = song
    }
}
