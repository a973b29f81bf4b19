/*
 * Searches the artist endpoint for the trimmed name and turns the best hit into a MusicArtistInfo.
 * It returns null for a blank name, a failed request, JSON without result.artists, or no artist
 * object.
 */
package com.prinenia.app.data

import java.net.URLEncoder
import org.json.JSONObject

/**
 * 获取音乐——歌手信息网络主体。
 */
suspend fun fetchArtistInfoBody(name: String): MusicArtistInfo? {
            val key = name.trim()
            // A blank name returns before any network call is made.
            if (key.isBlank()) return null
            val url = "https://music.163.com/api/search/get/web?s=" +
                URLEncoder.encode(key, "UTF-8") + "&type=100&limit=5&offset=0"
            val body = MusicRepo.httpGet(url, mapOf("Referer" to "https://music.163.com/")) ?: return null
            // A malformed body or a missing key becomes null through runCatching, so nothing is
            // thrown to the caller.
            val arr = runCatching {
                JSONObject(body).getJSONObject("result").getJSONArray("artists")
            }.getOrNull() ?: return null
            // 优先取名字完全匹配的那个，否则用第一个
            var best: JSONObject? = null
            for (i in 0 until arr.length()) {
                val a = arr.optJSONObject(i) ?: continue
                // The first non-null entry is kept as the fallback. An exact trimmed-name match
                // replaces it and stops the loop. For example, searching "Eason" with hits "Eason
                // Chan" and "Eason" picks the second.
                if (best == null) best = a
                if (a.optString("name").trim() == key) { best = a; break }
            }
            val a = best ?: return null
            // Absent numeric fields default to 0, so a missing id becomes "0".
            return MusicArtistInfo(
                id = a.optLong("id").toString(),
                name = a.optString("name"),
                avatar = coverUrl(a.optString("picUrl")),
                briefDesc = a.optString("briefDesc").trim(),
                musicCount = a.optInt("musicSize", 0),
                albumCount = a.optInt("albumSize", 0)
            )
        }
