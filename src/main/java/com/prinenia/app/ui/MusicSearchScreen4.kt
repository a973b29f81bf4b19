package com.prinenia.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.prinenia.app.data.MusicSong
import kotlinx.coroutines.CoroutineScope

// Content of the queue bottom sheet shown from the search screen.
internal class MusicSearchScreen4(private val scope: CoroutineScope, private val onOpenAccount: () -> Unit, private val showQueue: MutableState<Boolean>, private val message: MutableState<String>) : @Composable (ColumnScope) -> Unit {
    /**
     * The body runs unless flags and 17 equals exactly 16 while the composer is skipping; in that
     * case skipToGroupEnd keeps the previous output.
     */
    @Composable
    override fun invoke(sheetScope: ColumnScope) {
        val composer = currentComposer
        val flags = 0
        with (composer) {
            if (flags and 17 xor 16 != 0 || !skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(500028462, flags, -1, "com.prinenia.app.ui.MusicSearchScreen.<anonymous> (MusicScreens.kt:2546)")
                }
                startReplaceGroup(-1253278233)
                // The dismiss lambda captures only showQueue, so it is created on first
                // composition and reused after that without any key check.
                var dismissValue = rememberedValue()
                if (dismissValue === Composer.Companion.Empty) {
                    dismissValue = object : Function0<Unit> {
                        override fun invoke() {
                            showQueue.value = false
                        }
                    }
                    updateRememberedValue(dismissValue)
                }
                val onDismiss = (dismissValue as Function0<Unit>)
                endReplaceGroup()
                startReplaceGroup(-1253276706)
                // The play lambda is rebuilt whenever scope becomes a different instance, so
                // playSong is never handed a scope that has been replaced.
                val scopeChanged = changedInstance(scope)
                val currentScope = scope
                val currentMessage = message
                var playValue = rememberedValue()
                if (scopeChanged or (playValue === Composer.Companion.Empty)) {
                    playValue = object : Function1<MusicSong, Unit> {
                        override fun invoke(song: MusicSong) {
                            playSong(currentScope, currentMessage, song)
                        }
                    }
                    updateRememberedValue(playValue)
                }
                val onPlay = (playValue as Function1<MusicSong, Unit>)
                endReplaceGroup()
                startReplaceGroup(-1253275208)
                // This lambda is rebuilt when onOpenAccount changes. The queue sheet is closed
                // before openAccount is invoked.
                val accountChanged = changed(onOpenAccount)
                val openAccount = onOpenAccount
                val queueState = showQueue
                var accountValue = rememberedValue()
                if (accountChanged or (accountValue === Composer.Companion.Empty)) {
                    accountValue = object : Function0<Unit> {
                        override fun invoke() {
                            queueState.value = false
                            openAccount.invoke()
                        }
                    }
                    updateRememberedValue(accountValue)
                }
                val onAccount = (accountValue as Function0<Unit>)
                endReplaceGroup()
                MusicQueueSheet(onDismiss, onPlay, onAccount)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
                // Returning here matters, because skipToGroupEnd must run only on the skip path.
                return
            }
            skipToGroupEnd()
        }
    }
}
