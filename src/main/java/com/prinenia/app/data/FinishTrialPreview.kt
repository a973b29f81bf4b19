/*
 * Waits 1600 ms, then advances only if the ended song is still playing.
 */
package com.prinenia.app.data

import kotlinx.coroutines.delay

internal suspend fun finishTrialPreview(endedSong: MusicSong?) {
    delay(1600)
    if (MusicRepo.nowPlaying?.id == endedSong?.id) {
        MusicRepo.playNext()
    }
}
