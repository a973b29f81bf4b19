/*
 * Deletes a user's cloud playlist, returning a message string for every outcome instead of
 * throwing. After a login check it posts the platform's delete form and, only on a success code,
 * removes the entry from MusicRepo.userPlaylists and calls refreshUserPlaylists.
 */
package com.prinenia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** 删除用户自建的云端歌单，成功后从本地列表移除并刷新歌单。 */
suspend fun deletePlaylist(playlist: MusicUserPlaylist): String = withContext(Dispatchers.IO) {
    if (!MusicRepo.isLoggedIn(playlist.platform)) return@withContext "请先登录${playlist.platform.label}"
    val cookieString = MusicRepo.cookie(playlist.platform)
    // Tries __csrf, then qqmusic_csrf, then csrf; blank values count as missing, and an empty
    // string is sent if none exists.
    val csrf = MusicRepo.cookieValue(cookieString, "__csrf")
        ?.ifBlank { null }
        ?: MusicRepo.cookieValue(cookieString, "qqmusic_csrf")
            ?.ifBlank { null }
        ?: MusicRepo.cookieValue(cookieString, "csrf").orEmpty()
    // A null reply from either form post ends with the failure message.
    val body = when (playlist.platform) {
        MusicPlatform.NETEASE -> MusicRepo.httpPostForm(
            "https://music.163.com/api/playlist/delete",
            mapOf("id" to playlist.id, "csrf_token" to csrf, "csrf" to csrf),
            mapOf("Referer" to "https://music.163.com/", "Origin" to "https://music.163.com"),
            cookieString,
        )
        MusicPlatform.QQ -> MusicRepo.httpPostForm(
            "https://c.y.qq.com/splcloud/fcgi-bin/fcg_delete_folder.fcg",
            mapOf("format" to "json", "hostuin" to MusicRepo.qqUin(cookieString), "dissid" to playlist.id, "csrf" to csrf),
            mapOf("Referer" to "https://y.qq.com/", "Origin" to "https://y.qq.com"),
            cookieString,
        )
    } ?: return@withContext "删除失败，可能登录态已过期或歌单不允许删除"
    // Reads code, falling back to ret and then -1; 0 or 200 means success, and unparsable JSON
    // counts as failure.
    val ok = runCatching { JSONObject(body).let { (it.optInt("code", it.optInt("ret", -1)) == 0) || it.optInt("code", it.optInt("ret", -1)) == 200 } }
        .getOrDefault(false)
    if (!ok) return@withContext "删除失败，可能登录态已过期或歌单不允许删除"
    // Keeps every entry unless both platform and id match, so the same id on the other platform
    // stays.
    val rest = MusicRepo.userPlaylists.filter { it.platform != playlist.platform || it.id != playlist.id }
    MusicRepo.userPlaylists = rest
    MusicRepo.refreshUserPlaylists()
    "已删除歌单「${playlist.name}」"
}
