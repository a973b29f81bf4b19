/*
 * Captures a song, scope, context and open-player callback so that each invocation passes them
 * unchanged to playSong, as PlaySongAction does.
 */
package com.prinenia.app.ui

import android.content.Context
import com.prinenia.app.data.MusicSong
import kotlinx.coroutines.CoroutineScope

internal class PlaySongInnerAction(
    private val song: MusicSong,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onOpenPlayer: () -> Unit
) : () -> Unit {
    override fun invoke() {
        playSong(scope, context, onOpenPlayer, song)
    }
}
