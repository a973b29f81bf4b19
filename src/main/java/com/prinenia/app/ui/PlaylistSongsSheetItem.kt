/*
 * Draws the row for one index. It is marked as playing only when the repository's current song has
 * the same id and playback is active. A tap reports the index.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong

internal class PlaylistSongsSheetItem(
    private val items:   List<MusicSong>,
    private val onPlayAt: (Int) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        val song      = items[i]
        val isCurrent = MusicRepo.nowPlaying?.id == song.id
        MusicSongRow(song, isCurrent && MusicRepo.isPlaying) { onPlayAt(i) }
    }
}
