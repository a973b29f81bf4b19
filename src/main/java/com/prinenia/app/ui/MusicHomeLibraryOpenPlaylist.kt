package com.prinenia.app.ui

import androidx.compose.runtime.MutableState
import com.prinenia.app.data.MusicSong
import com.prinenia.app.data.MusicUserPlaylist
import kotlinx.coroutines.CoroutineScope

/**
 * Writes the same state holders as OpenPlaylistAction, so the most recently opened playlist
 * wins.
 */
internal class MusicHomeLibraryOpenPlaylist(
    private val playlist: MusicUserPlaylist,
    private val scope: CoroutineScope,
    private val playlistSheet: MutableState<MusicUserPlaylist?>,
    private val playlistSongs: MutableState<List<MusicSong>>,
    private val playlistLoading: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openPlaylist(scope, playlistSheet, playlistSongs, playlistLoading, playlist)
    }
}
