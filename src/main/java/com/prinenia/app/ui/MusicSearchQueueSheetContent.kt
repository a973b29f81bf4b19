package com.prinenia.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.prinenia.app.data.MusicSong
import kotlinx.coroutines.CoroutineScope

// Content of the queue bottom sheet shown from the search screen.
internal class MusicSearchQueueSheetContent(private val scope: CoroutineScope, private val onOpenAccount: () -> Unit, private val showQueue: MutableState<Boolean>, private val message: MutableState<String>) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(sheetScope: ColumnScope) {
        // The dismiss lambda captures only showQueue, so it is created on first
        // composition and reused after that without any key check.
        val onDismiss = remember { { showQueue.value = false } }
        // The play lambda is rebuilt whenever scope becomes a different instance, so
        // playSong is never handed a scope that has been replaced.
        val onPlay = remember(scope) { { song: MusicSong -> playSong(scope, message, song) } }
        // This lambda is rebuilt when onOpenAccount changes. The queue sheet is closed
        // before onOpenAccount is invoked.
        val onAccount = remember(onOpenAccount) {
            {
                showQueue.value = false
                onOpenAccount()
            }
        }
        MusicQueueSheet(onDismiss, onPlay, onAccount)
    }
}
