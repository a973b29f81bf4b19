/*
 * Composable lazy-list item renderer that shows the create-playlist card; its lambda resets the
 * name and raises the show flag.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MusicHomeNewPlaylistCard(
    private val newPlaylistName: MutableState<String>,
    private val showCreatePlaylist: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        MusicCreatePlaylistCard {
            // The name is cleared before the flag is set, so the form starts blank instead of
            // keeping earlier text.
            newPlaylistName.value = ""
            showCreatePlaylist.value = true
        }
    }
}
