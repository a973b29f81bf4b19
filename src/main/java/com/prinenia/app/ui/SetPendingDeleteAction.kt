/*
 * Each invocation writes its captured song into the shared mutable state, replacing whatever song
 * was there.
 */
package com.prinenia.app.ui

import androidx.compose.runtime.MutableState
import com.prinenia.app.data.MusicSong

internal class SetPendingDeleteAction(
    private val song: MusicSong,
    private val pendingDeleteState: MutableState<MusicSong?>
) : () -> Unit {
    override fun invoke() {
        pendingDeleteState.value = song
    }
}
