/*
 * Loads the recommended playlist feed from the NetEase web API and maps each entry to a
 * MusicUserPlaylist tagged NETEASE, returning an empty list whenever the request or parsing fails.
 */
package com.prinenia.app.data

import org.json.JSONObject

internal suspend fun MusicRepo.fetchRecommendedPlaylists(): List<MusicUserPlaylist> {
    val raw = httpGet(
        "https://music.163.com/api/personalized/playlist?limit=30&total=true",
        mapOf("Referer" to "https://music.163.com/"),
    ) ?: return emptyList()
    // A body that is not JSON or has no "result" array throws inside runCatching and ends as an
    // empty list.
    val result = runCatching { JSONObject(raw).getJSONArray("result") }.getOrNull() ?: return emptyList()
    return buildList {
        for (index in 0 until result.length()) {
            // Entries that are not JSON objects are skipped instead of ending the loop; a missing
            // id becomes "0" because optLong defaults to 0.
            val item = result.optJSONObject(index) ?: continue
            add(
                MusicUserPlaylist(
                    id = item.optLong("id").toString(),
                    platform = MusicPlatform.NETEASE,
                    name = item.optString("name"),
                    cover = coverUrl(item.optString("picUrl")),
                    count = item.optInt("trackCount"),
                    creator = item.optJSONObject("creator")?.optString("nickname").orEmpty(),
                    playCount = item.optLong("playCount"),
                ),
            )
        }
    }
}
