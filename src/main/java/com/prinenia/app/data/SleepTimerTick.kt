package com.prinenia.app.data

import com.prinenia.app.MusicNotificationHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/** Sleep-timer countdown loop. Each second it decrements the remaining time,
 *  and when it reaches zero it pauses the player, flips [MusicRepo.isPlaying] off and
 *  updates the notification via [MusicNotificationHelper]. */
internal class SleepTimerTick {
    suspend operator fun CoroutineScope.invoke() {
        while (isActive && MusicRepo.sleepTimerRemainingMs > 0) {
            kotlinx.coroutines.delay(1000L)
            // Clamping to zero lets the check below match exactly, e.g. 1500 becomes 500, then 0.
            MusicRepo.sleepTimerRemainingMs = (MusicRepo.sleepTimerRemainingMs - 1000).coerceAtLeast(0)
        }
        // Cancellation leaves time remaining, so nothing pauses; resetting the total keeps this
        // block from running twice.
        if (MusicRepo.sleepTimerRemainingMs == 0 && MusicRepo.sleepTimerTotalMs > 0) {
            // Time's up: stop playback.
            MusicRepo.sleepTimerTotalMs = 0
            MusicRepo.player?.let { mp ->
                if (mp.isPlaying) mp.pause()
            }
            MusicRepo.isPlaying = false
            MusicRepo.playerNotice = "定时关闭：已暂停播放"
            MusicNotificationHelper.update(MusicRepo.appContext)
        }
    }
}
