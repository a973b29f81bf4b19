/*
 * Returns the chart unchanged when index >= count or topSongs is already set.
 */
package com.prinenia.app.data

// 排行榜还没有前几名时,补上前 3 首的“歌名 - 歌手”
internal suspend fun fillChartTopSongsItem(index: Int, count: Int, chart: MusicChart): MusicChart {
    if (index >= count) return chart
    if (chart.topSongs.isNotEmpty()) return chart
    // A failed fetch gives an empty topSongs, so a later call tries again.
    val songs = runCatching { MusicRepo.chartSongs(chart, 3) }.getOrElse { emptyList() }
    val top = songs.map { "${it.name} - ${it.artist}" }
    return chart.copy(topSongs = top)
}
