/*
 * Bundles a song with a coroutine scope, context and open-player callback into a no-argument
 * action that forwards them to playSong.
 */
package com.prinenia.app.ui

import android.content.Context
import com.prinenia.app.data.MusicSong
import kotlinx.coroutines.CoroutineScope

internal class PlaySongAction(
    private val song: MusicSong,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onOpenPlayer: () -> Unit
) : () -> Unit {
    override fun invoke() {
        playSong(scope, context, onOpenPlayer, song)
    }
}
