package com.prinenia.app.ui

import androidx.compose.runtime.MutableState
import com.prinenia.app.data.MusicChart
import com.prinenia.app.data.MusicRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShufflePlayChartAction(
    private val scope: CoroutineScope,
    private val chart: MusicChart,
    private val message: MutableState<in String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // A failed fetch counts as an empty chart, so both show the same message.
            val songs = runCatching { MusicRepo.chartSongs(chart, 50) }.getOrDefault(emptyList())
            if (songs.isEmpty()) {
                message.value = "这个榜单暂时没有拿到歌曲"
            } else {
                // The chart replaces the old queue rather than extending it.
                MusicRepo.setShuffleMode(true)
                // Only a non-null result from playQueueAt overwrites the message.
                MusicRepo.replaceQueueAndPlay(songs.shuffled(), 0)?.let { message.value = it }
            }
        }
    }
}
