/*
 * Fetches the logged-in user's own playlists, but only for the default platform. It stores the
 * result in MusicRepo.userPlaylists and returns that same list. userPlaylistsLoading is set before
 * the work and cleared after it. All requests and parsing run inside runCatching, so a failure
 * keeps whatever was collected before it.
 */
package com.prinenia.app.data

import org.json.JSONObject

suspend fun refreshUserPlaylistsBody(): List<MusicUserPlaylist> {
    MusicRepo.userPlaylistsLoading = true
    val platform = MusicRepo.defaultPlatform()
    val out = mutableListOf<MusicUserPlaylist>()
    runCatching {
        // 网易云：按 cookie 中的 uid 拉取用户歌单
        if (platform == MusicPlatform.NETEASE && MusicRepo.isLoggedIn(MusicPlatform.NETEASE)) {
            val uid = MusicRepo.neteaseUid()
            if (uid != null) {
                val resp = MusicRepo.httpGet(
                    "https://music.163.com/api/user/playlist?uid=$uid&limit=50&offset=0",
                    mapOf("Referer" to "https://music.163.com/"),
                    MusicRepo.cookie(MusicPlatform.NETEASE)
                )
                val arr = JSONObject(resp ?: "").optJSONArray("playlist")
                // Entries that are not objects are skipped; the cover goes through coverUrl, and a
                // missing creator gives an empty owner name.
                if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { o ->
                    out += MusicUserPlaylist(o.optLong("id").toString(), MusicPlatform.NETEASE,
                        o.optString("name"), coverUrl(o.optString("coverImgUrl")),
                        o.optInt("trackCount"), o.optJSONObject("creator")?.optString("nickname") ?: "")
                }
            }
        }
        // QQ：hostuin 取自 cookie 中的 uin
        if (platform == MusicPlatform.QQ && MusicRepo.isLoggedIn(MusicPlatform.QQ)) {
            // The uin is read from the QQ cookie; a blank value skips the request entirely.
            val uin = MusicRepo.qqUin(MusicRepo.cookie(MusicPlatform.QQ))
            if (uin.isNotBlank()) {
                val resp = MusicRepo.httpGet(
                    "https://c.y.qq.com/rsc/fcgi-bin/fcg_user_created_diss?hostuin=$uin&size=50&page=0&format=json",
                    mapOf("Referer" to "https://y.qq.com/"),
                    MusicRepo.cookie(MusicPlatform.QQ)
                )
                val arr = JSONObject(resp ?: "").optJSONObject("data")?.optJSONArray("disslist")
                if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { o ->
                    val dissid = o.optString("dissid").ifBlank { o.optString("tid") }
                    if (dissid.isNotBlank()) out += MusicUserPlaylist(dissid, MusicPlatform.QQ,
                        o.optString("dissname"), coverUrl(o.optString("diss_cover")),
                        o.optInt("song_cnt").takeIf { it > 0 } ?: o.optInt("music_num"))
                }
            }
        }
    }
    // 按平台 + id 去重
    MusicRepo.userPlaylists = out.distinctBy { p -> "${p.platform}_${p.id}" }
    // Reached even when a request or parse throws, since runCatching catches it, so the flag does
    // not stay set.
    MusicRepo.userPlaylistsLoading = false
    return MusicRepo.userPlaylists
}
