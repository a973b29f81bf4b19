package com.prinenia.app.data

/** 排行榜 */
data class MusicChart(
    val platform: MusicPlatform,
    val chartId: String,
    val name: String,
    val update: String = "",
    val cover: String = "",
    val playCount: Long = 0,
    val topSongs: List<String> = emptyList(),
)
