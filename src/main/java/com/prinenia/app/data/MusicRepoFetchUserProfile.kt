/*
 * Builds a NetEase user profile from the user detail endpoint and the user's playlists, sending
 * the stored NETEASE cookie with both. The playlist with special 5 supplies the favourite songs
 * and is left out of the returned playlists. A blank or "0" id, or a detail body without
 * "profile", gives null before any playlist is fetched.
 */
package com.prinenia.app.data

import org.json.JSONObject

internal suspend fun MusicRepo.fetchUserProfile(userId: String): MusicUserProfile? {
    val cleanUserId = userId.trim()
    if (cleanUserId.isBlank() || cleanUserId == "0") return null
    val headers = mapOf("Referer" to "https://music.163.com/")
    val cookie = cookie(MusicPlatform.NETEASE)
    val detailRaw = httpGet("https://music.163.com/api/v1/user/detail/$cleanUserId", headers, cookie)
    val user = runCatching { JSONObject(detailRaw.orEmpty()).getJSONObject("profile") }.getOrNull() ?: return null
    // Nickname, avatar and follow counts come from "profile", but level and listenSongs sit on the
    // top-level object, so it is parsed again here.
    val detail = runCatching { JSONObject(detailRaw.orEmpty()) }.getOrNull()

    val playlists = fetchUserPlaylists(cleanUserId, headers, cookie)
    // special == 5 marks the user's "liked songs" playlist
    val likedPlaylist = playlists.firstOrNull { it.special == 5 }
    val likedSongs = likedPlaylist?.let { fetchPlaylistSongs(it.id) }.orEmpty()
    return MusicUserProfile(
        userId = cleanUserId,
        nickname = user.optString("nickname").ifBlank { "网易云用户" },
        avatar = coverUrl(user.optString("avatarUrl")),
        signature = user.optString("signature").ifBlank { "这个人很懒，什么都没写" },
        level = detail?.optInt("level", 0) ?: 0,
        listenSongs = detail?.optInt("listenSongs", 0) ?: 0,
        followers = user.optInt("followeds", 0),
        following = user.optInt("follows", 0),
        favoriteSongs = likedSongs,
        playlists = playlists.filterNot { it.special == 5 },
    )
}
