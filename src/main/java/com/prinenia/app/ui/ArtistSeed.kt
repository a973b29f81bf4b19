package com.prinenia.app.ui

/** 歌手条目：名称、头像、歌曲数 */
internal data class ArtistSeed(val name: String, val pic: String, val songs: Int)
