/*
 * Parses chartId as each platform's numeric id and fetches that chart. An unparseable id such as
 * "abc", or a null result, gives an empty list.
 */
package com.prinenia.app.data

import kotlin.text.toIntOrNull
import kotlin.text.toLongOrNull

suspend fun fetchChartSongsFor(chart: MusicChart, limit: Int): List<MusicSong> = when (chart.platform) {
    MusicPlatform.NETEASE -> chart.chartId.toLongOrNull()?.let { id -> MusicRepo.fetchNeteaseChart(id, limit) }.orEmpty()
    MusicPlatform.QQ -> chart.chartId.toIntOrNull()?.let { id -> MusicRepo.fetchQQChart(id, limit) }.orEmpty()
}
