package com.prinenia.app.ui

import androidx.compose.runtime.MutableState
import com.prinenia.app.data.MusicUserPlaylist
import kotlinx.coroutines.CoroutineScope

/**
 * Binds one playlist to the shared scope and message state, so a tap calls playPlaylist.
 */
private class PlayPlaylistAction(
    private val playlist: MusicUserPlaylist,
    private val scope: CoroutineScope,
    private val message: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        playPlaylist(scope, message, playlist)
    }
}
