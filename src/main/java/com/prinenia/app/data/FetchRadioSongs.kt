/*
 * Fetches up to 12 of a platform's charts concurrently, merges them, keeps the first song for each
 * id, then shuffles, so the order changes on every call.
 */
package com.prinenia.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun fetchRadioSongs(platform: MusicPlatform, perChart: Int): List<MusicSong> {
    val charts = MusicRepo.platformCharts(platform)
    if (charts.isEmpty()) return emptyList()
    return coroutineScope {
        charts.take(12).map { chart -> async { fetchChartSongsSafely(chart, perChart) } }.awaitAll().flatten().distinctBy { it.id }.shuffled()
    }
}
