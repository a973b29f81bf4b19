/*
 * Polls the player about every 300 ms while the coroutine is active, copying position and duration
 * into MusicRepo and ending the loop once a trial preview reaches its limit.
 */
package com.prinenia.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.runTicker() {
        while (isActive) {
            var trialFinished = false
            MusicRepo.player?.let { mp ->
                runCatching {
                    if (mp.isPlaying) {
                        MusicRepo.positionMs = mp.currentPosition
                        // A non-positive duration is skipped, so the last known duration stays.
                        if (mp.duration > 0) MusicRepo.playerDurationMs = mp.duration
                        // persist the last song every ~30s while playing
                        val now = System.currentTimeMillis()
                        if (now - MusicRepo.lastSavedAt > 30_000) MusicRepo.persistLastSong()
                        if (MusicRepo.trialPlaying && MusicRepo.trialLimitMs > 0 && MusicRepo.positionMs >= MusicRepo.trialLimitMs) {
                            MusicRepo.finishTrialPreview()
                            trialFinished = true
                        }
                    }
                }
            }
            // After a finished trial the loop exits, so position stops updating.
            if (trialFinished) break
            delay(300)
        }
    }
