/*
 * Reads a playlist's tracks from the detail endpoint, sending the stored cookie for this platform.
 * Each track is mapped to a MusicSong in server order with no filtering. It returns an empty list
 * on a failed request or when playlist.tracks is absent.
 */
package com.prinenia.app.data

import org.json.JSONObject

/**
 * 获取音乐——歌单内歌曲网络主体。
 */
suspend fun fetchPlaylistSongsBody(playlistId: String): List<MusicSong> {
            val body = MusicRepo.httpGet(
                "https://music.163.com/api/v1/playlist/detail?id=$playlistId",
                mapOf("Referer" to "https://music.163.com/"),
                cookie = MusicRepo.cookie(MusicPlatform.NETEASE)
            ) ?: return emptyList()
            val tracks = runCatching {
                JSONObject(body).getJSONObject("playlist").getJSONArray("tracks")
            }.getOrNull() ?: return emptyList()
            val list = mutableListOf<MusicSong>()
            for (i in 0 until tracks.length()) {
                val t = tracks.optJSONObject(i) ?: continue
                val arArr = t.optJSONArray("ar")
                // A null artist entry becomes an empty string but still joins in. For example,
                // ["A", null] gives "A / ".
                val arList = arArr?.let { a -> (0 until a.length()).map { a.optJSONObject(it)?.optString("name") ?: "" } } ?: emptyList<String>()
                val al = t.optJSONObject("al")
                list.add(
                    MusicSong(
                        id = "ne_" + t.optLong("id"),
                        platform = MusicPlatform.NETEASE,
                        name = t.optString("name"),
                        artist = arList.joinToString(" / "),
                        album = al?.optString("name") ?: "",
                        cover = coverUrl(al?.optString("picUrl") ?: ""),
                        durationMs = t.optInt("dt", 0),
                        playId = t.optLong("id").toString(),
                        vipOnly = neteaseVip(t)
                    )
                )
            }
            return list
        }
