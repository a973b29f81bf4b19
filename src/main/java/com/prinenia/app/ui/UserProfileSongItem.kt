/*
 * Draws one profile song row for each index. A tap launches a coroutine that adds the song to the
 * queue, then starts playback at its queue position.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UserProfileSongItem(
    private val items:            List<MusicSong>,
    private val coroutineScope:   CoroutineScope
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        val song = items[i]
        val isCurrent = MusicRepo.nowPlaying?.id == song.id
        ProfileSongRow(song, isCurrent, {
            coroutineScope.launch {
                MusicRepo.addToQueue(song)
                // The position is found by id, so the first queue entry with that id plays. If no
                // entry matches, idx is -1 and is passed on unchanged.
                val idx = MusicRepo.queue.indexOfFirst { it.id == song.id }
                MusicRepo.playQueueAt(idx)
            }
        })
    }
}
