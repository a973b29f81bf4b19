/*
 * Immutable user profile record with stats; favoriteSongs and playlists default to empty lists, so
 * callers may omit them.
 */
package com.prinenia.app.data

data class MusicUserProfile(
    val userId: String,
    val nickname: String,
    val avatar: String,
    val signature: String,
    val level: Int,
    val listenSongs: Int,         // 听歌数
    val followers: Int,
    val following: Int,
    val favoriteSongs: List<MusicSong> = emptyList(),
    val playlists: List<MusicUserPlaylist> = emptyList()
)
