/*
 * Draws the discover section header inside a lazy list, wiring its action to play up to six
 * discover songs.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.prinenia.app.data.MusicSong
import kotlinx.coroutines.CoroutineScope

internal class DiscoverSectionItem(
    private val scope: CoroutineScope,
    private val discover: MutableState<List<MusicSong>>,
    private val message: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Draw() {
        // The list is read when the action fires, not when drawn, so the latest songs are used.
        MusicSectionHeader("为你推荐", "播放全部") { scope.playAll(message, discover.value.take(6)) }
        }
}
