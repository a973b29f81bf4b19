/*
 * Renders the queue sheet and wires its dismiss, play and account callbacks to shared state.
 * Dismissing clears showQueue, playing hands the song to playSong with the scope and message
 * state, and opening the account hides the queue first.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.prinenia.app.data.MusicSong
import kotlinx.coroutines.CoroutineScope

internal class MusicHomeQueueSheet(
    private val scope: CoroutineScope,
    private val onOpenAccount: () -> Unit,
    private val showQueue: androidx.compose.runtime.MutableState<Boolean>,
    private val message: androidx.compose.runtime.MutableState<String>
) {

    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
        // Remembered with no keys, so it stays bound to the showQueue seen on first composition.
        val onDismiss = remember { { setShowQueue(showQueue, false) } }
        // Rebuilt only when scope changes; message is captured once and is not a key.
        val onPlay = remember(scope) { { song: MusicSong -> playSong(scope, message, song) } }
        // Hide the queue before navigating to the account screen.
        // Keyed on onOpenAccount so a new callback replaces the old one.
        val onOpenAccountAndHide = remember(onOpenAccount) {
            {
                setShowQueue(showQueue, false)
                onOpenAccount()
            }
        }
        MusicQueueSheet(onDismiss, onPlay, onOpenAccountAndHide)
    }
}
