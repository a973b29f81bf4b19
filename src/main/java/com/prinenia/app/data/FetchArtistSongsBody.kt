/*
 * Builds an artist's song list by searching single tracks for the trimmed name. It keeps only
 * tracks whose first credited artist loosely matches the name. It then fills covers and blank
 * album names with one batch lookup by id. It returns an empty list for blank input, a failed
 * request, or JSON without result.songs.
 */
package com.prinenia.app.data

import java.net.URLEncoder
import org.json.JSONObject

/**
 * 获取音乐——歌手歌曲网络主体。
 */
suspend fun fetchArtistSongsBody(name: String): List<MusicSong> {
            val key = name.trim()
            if (key.isBlank()) return emptyList()
            val encoded = URLEncoder.encode(key, "UTF-8")
            // type=1 按单曲搜，再按歌手名相关过滤
            val url = "https://music.163.com/api/search/get/web?s=" + encoded +
                "&type=1&offset=0&total=true&limit=40"
            val body = MusicRepo.httpGet(url, mapOf("Referer" to "https://music.163.com/")) ?: return emptyList()
            val songs = runCatching {
                JSONObject(body).getJSONObject("result").getJSONArray("songs")
            }.getOrNull() ?: return emptyList()
            val list = mutableListOf<MusicSong>()
            for (i in 0 until songs.length()) {
                val s = songs.optJSONObject(i) ?: continue
                val artistsArr = s.optJSONArray("artists")
                var artistName = ""
                // Only the first artist of each track is checked, so a track crediting someone
                // else first is dropped.
                if (artistsArr != null && artistsArr.length() > 0) {
                    artistName = artistsArr.optJSONObject(0)?.optString("name") ?: ""
                }
                if (artistName.isBlank()) continue
                // 双向包含视为匹配，保留该歌手的名下歌曲
                if (!artistName.contains(key) && !key.contains(artistName)) continue
                val album = s.optJSONObject("album")
                list.add(
                    MusicSong(
                        id = "ne_" + s.optLong("id"),
                        platform = MusicPlatform.NETEASE,
                        name = s.optString("name"),
                        artist = artistName,
                        album = album?.optString("name") ?: "",
                        cover = "",
                        durationMs = s.optInt("duration", 0),
                        playId = s.optLong("id").toString(),
                        vipOnly = neteaseVip(s)
                    )
                )
            }
            // 搜索结果不带封面：按 id 批量补封面及缺失的专辑名
            val ids = list.mapNotNull { it.playId.toLongOrNull() }
            val covers = MusicRepo.neteaseCovers(ids)
            return list.map { s ->
                val c = covers[s.playId.toLongOrNull()]
                // An album name from the search result wins, and the looked-up album only fills
                // one that is blank.
                s.copy(cover = c?.cover ?: "", album = s.album.ifBlank { c?.album ?: "" })
            }
        }
