/*
 * Creates a playlist on the chosen platform's account and returns a user-facing status message
 * instead of throwing. It checks the name and login, takes a CSRF value from the stored cookie and
 * posts a platform-specific form. It treats code or ret 0, 200 or 201 as success and then
 * refreshes the user's playlists.
 */
package com.prinenia.app.data

import org.json.JSONObject

suspend fun createPlaylist(name: String, platform: MusicPlatform): String {
    val title = name.trim()
    // Trimming first means a name made only of spaces is rejected, and the name that is sent
    // carries no padding.
    if (title.isBlank()) return "歌单名不能为空"
    if (!MusicRepo.isLoggedIn(platform)) return "请先登录${platform.label}"
    val cookie = MusicRepo.cookie(platform)
    // Use the first non-blank CSRF cookie among the known names
    val csrf = MusicRepo.cookieValue(cookie, "__csrf")
        .ifBlank { MusicRepo.cookieValue(cookie, "qqmusic_csrf") }
        .ifBlank { MusicRepo.cookieValue(cookie, "csrf") }
    // A null response from httpPostForm gives the same failure message as a rejected code.
    val response = when (platform) {
        MusicPlatform.NETEASE -> MusicRepo.httpPostForm(
            url = "https://music.163.com/api/playlist/create",
            form = mapOf("name" to title, "privacy" to "0", "csrf_token" to csrf, "csrf" to csrf),
            headers = mapOf("Referer" to "https://music.163.com/", "Origin" to "https://music.163.com"),
            cookie = cookie
        )
        MusicPlatform.QQ -> MusicRepo.httpPostForm(
            url = "https://c.y.qq.com/splcloud/fcgi-bin/fcg_create_folder.fcg",
            form = mapOf("format" to "json", "hostuin" to MusicRepo.qqUin(cookie), "dissname" to title, "csrf" to csrf),
            headers = mapOf("Referer" to "https://y.qq.com/", "Origin" to "https://y.qq.com"),
            cookie = cookie
        )
    } ?: return "创建失败，可能登录态已过期，请重新登录后重试"
    // Malformed JSON throws inside runCatching and counts as failure.
    val ok = runCatching {
        val json = JSONObject(response)
        // "code" takes priority, and "ret" is read only when "code" is absent; with neither, -1
        // fails. Example: {"ret":0} gives 0, which succeeds.
        val code = json.optInt("code", json.optInt("ret", -1))
        code == 0 || code == 200 || code == 201
    }.getOrDefault(false)
    if (!ok) return "创建失败，可能登录态已过期，请重新登录后重试"
    // The refresh runs only after a confirmed success.
    MusicRepo.refreshUserPlaylists()
    return "已创建歌单「$title」，并同步到${platform.label}"
}
