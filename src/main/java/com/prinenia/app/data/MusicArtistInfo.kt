package com.prinenia.app.data

/** 歌手信息 */
data class MusicArtistInfo(
    val id: String,
    val name: String,
    val avatar: String,
    val briefDesc: String,
    val musicCount: Int,
    val albumCount: Int,
)
