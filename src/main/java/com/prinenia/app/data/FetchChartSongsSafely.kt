/*
 * Any exception from MusicRepo.chartSongs turns into an empty list.
 */
package com.prinenia.app.data

suspend fun fetchChartSongsSafely(chart: MusicChart, perChart: Int) = runCatching { MusicRepo.chartSongs(chart, perChart) }.getOrDefault(emptyList())
