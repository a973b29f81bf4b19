/*
 * Handler bound to one song that, when invoked, calls play on the held scope, passing the message
 * state along with the song.
 */
package com.prinenia.app.ui

import androidx.compose.runtime.MutableState
import com.prinenia.app.data.MusicSong
import kotlinx.coroutines.CoroutineScope

internal class SongMenuPlayAction(
    private val song: MusicSong,
    private val scope: CoroutineScope,
    private val message: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.play(message, song)
    }
}
