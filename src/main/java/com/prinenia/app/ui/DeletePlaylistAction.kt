/*
 * Zero-argument callback that stores its playlist in pendingDeletePlaylist to mark it as awaiting
 * deletion; it deletes nothing itself.
 */
package com.prinenia.app.ui

import androidx.compose.runtime.MutableState
import com.prinenia.app.data.MusicUserPlaylist

internal class DeletePlaylistAction(
    private val playlist: MusicUserPlaylist,
    private val pendingDeletePlaylist: MutableState<MusicUserPlaylist?>,
) : () -> Unit {
    override fun invoke() {
        pendingDeletePlaylist.value = playlist
    }
}
