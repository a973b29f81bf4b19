/*
 * Draws the chart-sheet row for one index and marks it as playing only while MusicRepo is playing
 * a song with the same id.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong

internal class MusicChartSheetItem(
  private val items: List<MusicSong>
) {

  @Composable
  fun LazyItemScope.Content(index: Int) {

    val song = items[index]

    // A click adds the song to the queue and then plays the first queue position with a matching
    // id, so a copy already earlier in the queue wins.
    ChartSongRow(
      song = song,
      isPlaying = MusicRepo.nowPlaying?.id == song.id && MusicRepo.isPlaying,
      onClick = {

        MusicRepo.addToQueue(song)
        MusicRepo.playQueueAt(MusicRepo.queue.indexOfFirst { it.id == song.id })

      }
    )

  }

}
