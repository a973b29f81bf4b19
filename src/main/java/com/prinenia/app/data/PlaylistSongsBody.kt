/*
 * Loads the tracks of a user playlist. It tries a direct source for the playlist's platform first.
 * If that fails, it falls back to a NETEASE search by the playlist name. An empty or unparsable
 * result on the direct path drops through to that search instead of being returned.
 */
package com.prinenia.app.data

import org.json.JSONObject

suspend fun playlistSongsBody(playlist: MusicUserPlaylist): List<MusicSong> {
    // QQ 歌单按 dissid 直接取歌
    if (playlist.platform == MusicPlatform.QQ) {
        // A thrown error or an empty list is discarded here, so control continues to the later
        // checks and the search fallback.
        runCatching { MusicRepo.qqPlaylistSongs(playlist.id) }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }
    }
    // 网易云：歌单详情接口
    if (playlist.platform == MusicPlatform.NETEASE) {
        val detail = MusicRepo.httpGet(
            "https://music.163.com/api/v6/playlist/detail?id=${playlist.id}&n=500",
            mapOf("Referer" to "https://music.163.com/"),
            MusicRepo.cookie(MusicPlatform.NETEASE)
        )
        // A null response becomes an empty string, which JSONObject rejects; runCatching turns
        // that, or a missing key, into null tracks.
        val tracks = runCatching { JSONObject(detail ?: "").getJSONObject("playlist").getJSONArray("tracks") }.getOrNull()
        if (tracks != null) {
            val out = mutableListOf<MusicSong>()
            for (i in 0 until tracks.length()) {
                val t = tracks.optJSONObject(i) ?: continue
                val ar = t.optJSONArray("ar")
                // Artist names are joined with " / ", so two entries give "A / B"; an entry that
                // is not an object adds an empty name.
                val artist = ar?.let { (0 until it.length()).joinToString(" / ") { j -> it.optJSONObject(j)?.optString("name") ?: "" } } ?: ""
                val al = t.optJSONObject("al")
                out += MusicSong("ne_${t.optLong("id")}", MusicPlatform.NETEASE, t.optString("name"),
                    artist, al?.optString("name") ?: "", coverUrl(al?.optString("picUrl") ?: ""),
                    t.optInt("dt", 0), t.optLong("id").toString(), neteaseVip(t))
            }
            // An empty track list also falls back to the search below.
            if (out.isNotEmpty()) return out
        }
    }
    // 其他平台或取不到曲目时，按歌单名在网易云搜索兜底
    return MusicRepo.search(MusicPlatform.NETEASE, playlist.name)
}
