/*
 * Fetches up to 100 artists for a category name from the artist list endpoint and maps them to
 * MusicArtistInfo.
 */
package com.prinenia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** 歌手广场按分类取网易云热门歌手，未知分类按华语男处理。 */
suspend fun fetchArtistDirectory(category: String): List<MusicArtistInfo> = withContext(Dispatchers.IO) {
    // Unmatched labels, including 华语男, map to 1001.
    val cat = when (category) { "华语女" -> 1002; "华语组合" -> 1003; "欧美男" -> 1004; "欧美女" -> 1005; "欧美组合" -> 1006
        "日本男" -> 1007; "日本女" -> 1008; "日本组合" -> 1009; "韩国男" -> 1010; "韩国女" -> 1011; "韩国组合" -> 1012
        "其他" -> 1013; else -> 1001 }
    val body = MusicRepo.httpGet(
        "https://music.163.com/api/artist/list?cat=$cat&limit=100&offset=0",
        mapOf("Referer" to "https://music.163.com/")
    ) ?: return@withContext emptyList()
    // Bad JSON or a missing artists array yields an empty list, like a failed request.
    val arr = runCatching { JSONObject(body).optJSONArray("artists") }.getOrNull() ?: return@withContext emptyList()
    (0 until arr.length()).mapNotNull { index ->
        val o = arr.optJSONObject(index) ?: return@mapNotNull null
        // A missing id becomes "0"; picUrl goes through coverUrl, and the counts default to 0.
        MusicArtistInfo(o.optLong("id").toString(), o.optString("name"), coverUrl(o.optString("picUrl")), o.optString("briefDesc"),
            o.optInt("musicSize", 0), o.optInt("albumSize", 0))
    }
}
