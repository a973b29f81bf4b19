/*
 * Replaces the queue with a platform's chart songs and starts shuffled playback from index 0,
 * returning an error message or null.
 */
package com.prinenia.app.data

suspend fun startChartRadioPlayback(platform: MusicPlatform): String? {
    val songs = try {
        MusicRepo.chartRadioSongs(platform)
    } catch (_: Throwable) {
        emptyList()
    }
    if (songs.isEmpty()) return "榜单暂时没有拿到歌曲"
    MusicRepo.clearQueue()
    songs.forEach { MusicRepo.addToQueue(it) }
    MusicRepo.setShuffleMode(true)
    MusicRepo.playQueueAt(0)
    return null
}
