/*
 * Immutable playlist record for one MusicPlatform; creator, playCount and special default to empty
 * or zero.
 */
package com.prinenia.app.data

data class MusicUserPlaylist(
    val id: String,
    val platform: MusicPlatform,
    val name: String,
    val cover: String,
    val count: Int,
    val creator: String = "",
    val playCount: Long = 0,
    val special: Int = 0
)
