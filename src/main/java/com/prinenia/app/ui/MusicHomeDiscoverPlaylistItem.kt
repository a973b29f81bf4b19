/*
 * Composable lazy-list item renderer that draws the playlist at a given index as a card. The
 * constructor captures the playlist list, a coroutine scope and three shared state holders for the
 * open sheet, its songs and a loading flag. The card's trailing lambda passes all of these,
 * together with the chosen playlist, to openPlaylist.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.prinenia.app.data.MusicSong
import com.prinenia.app.data.MusicUserPlaylist
import kotlinx.coroutines.CoroutineScope

class MusicHomeDiscoverPlaylistItem(
    private val items: List<MusicUserPlaylist>,
    private val scope: CoroutineScope,
    private val playlistSheet: MutableState<MusicUserPlaylist?>,
    private val playlistSongs: MutableState<List<MusicSong>>,
    private val playlistLoading: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val playlist = items[index]
        // The subtitle joins the creator, or a fixed fallback name when the creator is blank, with
        // the song count.
        MusicPlaylistCard(
            title = playlist.name,
            subtitle = "${playlist.creator.ifBlank { "猫友" }} · ${playlist.count} 首",
            tag = "推荐歌单",
            coverUrl = playlist.cover,
        ) {
            // this.scope selects the CoroutineScope field, because the parameter named scope is
            // the LazyItemScope.
            openPlaylist(
                scope = this.scope,
                playlistSheet = playlistSheet,
                playlistSongs = playlistSongs,
                playlistLoading = playlistLoading,
                playlist = playlist,
            )
        }
    }
}
