/*
 * Click handler for one playlist entry. It closes the all-playlists view, then opens the given
 * playlist by passing the shared sheet, songs and loading states to openPlaylist on the given
 * coroutine scope.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicSong
import com.prinenia.app.data.MusicUserPlaylist
import kotlinx.coroutines.CoroutineScope

internal class PlaylistClick(
    private val playlist: MusicUserPlaylist,
    private val showAllPlaylists: androidx.compose.runtime.MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val playlistSheet: androidx.compose.runtime.MutableState<MusicUserPlaylist?>,
    private val playlistSongs: androidx.compose.runtime.MutableState<List<MusicSong>>,
    private val playlistLoading: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        setShowAllPlaylists(showAllPlaylists, false)
        openPlaylist(coroutineScope, playlistSheet, playlistSongs, playlistLoading, playlist)
    }
}
