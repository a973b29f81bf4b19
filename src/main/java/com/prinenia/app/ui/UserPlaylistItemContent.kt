/*
 * Composes one library card in a lazy list of user playlists, looked up by index in items. Each
 * card gets two remembered actions: delete, built from the playlist and pendingDeletePlaylist, and
 * open, built from the shared sheet, songs and loading states on the given coroutine scope.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.prinenia.app.data.MusicSong
import com.prinenia.app.data.MusicUserPlaylist
import kotlinx.coroutines.CoroutineScope

class UserPlaylistItemContent(
    private val items: List<MusicUserPlaylist>,
    private val coroutineScope: CoroutineScope,
    private val pendingDeletePlaylist: androidx.compose.runtime.MutableState<MusicUserPlaylist?>,
    private val playlistSheet: androidx.compose.runtime.MutableState<MusicUserPlaylist?>,
    private val playlistSongs: androidx.compose.runtime.MutableState<List<MusicSong>>,
    private val playlistLoading: androidx.compose.runtime.MutableState<Boolean>
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index is outside items, so the lazy list's item
        // count must match items.size.
        val playlist = items[index]
        // Rebuilt only when the playlist at this position changes, so plain recomposition reuses
        // the same action.
        val onDelete = remember(playlist) { DeletePlaylistAction(playlist, pendingDeletePlaylist) }
        // Keyed on coroutineScope and playlist only; the MutableState holders are not keys, so new
        // holders would not replace remembered ones.
        val onOpen = remember(coroutineScope, playlist) {
            OpenPlaylistAction(
                playlist,
                coroutineScope,
                playlistSheet,
                playlistSongs,
                playlistLoading
            )
        }
        MusicHomeLibraryCard(playlist, onOpen, onDelete)
    }
}
