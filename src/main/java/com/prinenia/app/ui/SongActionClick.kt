/*
 * Click handler that holds one song, a coroutine scope and the message state, and passes all three
 * to playSong when invoked.
 */
package com.prinenia.app.ui

import androidx.compose.runtime.MutableState
import com.prinenia.app.data.MusicSong
import kotlinx.coroutines.CoroutineScope

internal class SongActionClick(
    private val song: MusicSong,
    private val scope: CoroutineScope,
    private val message: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        playSong(scope, message, song)
    }
}
