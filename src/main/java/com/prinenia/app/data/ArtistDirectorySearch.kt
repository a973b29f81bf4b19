/*
 * Queries the NetEase web search API for artists matching the keyword and maps each JSON entry
 * into a MusicArtistInfo. A blank keyword, a null HTTP body, or a response without result.artists
 * each yield an empty list rather than an error.
 */
package com.prinenia.app.data

import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/** Searches the NetEase artist directory for [keyword]. */
internal class ArtistDirectorySearch(private val keyword: String) {
    suspend operator fun CoroutineScope.invoke(): List<MusicArtistInfo> {
            val key = keyword.trim()
            // Whitespace-only input stops here, before any network call.
            if (key.isBlank()) return emptyList()
            val url = "https://music.163.com/api/search/get/web" +
                "?s=" + URLEncoder.encode(key, "UTF-8") +
                "&type=100&limit=30&offset=0"
            val body = MusicRepo.httpGet(url, mapOf("Referer" to "https://music.163.com/")) ?: return emptyList()
            val artists = runCatching {
                JSONObject(body).getJSONObject("result").getJSONArray("artists")
            }.getOrNull() ?: return emptyList()
            return buildList {
                for (i in 0 until artists.length()) {
                    // Entries that are not JSON objects are skipped, so the result can be shorter
                    // than the array.
                    val artist = artists.optJSONObject(i) ?: continue
                    add(
                        MusicArtistInfo(
                            id = artist.optLong("id").toString(),
                            name = artist.optString("name"),
                            avatar = coverUrl(artist.optString("picUrl")),
                            briefDesc = artist.optString("briefDesc"),
                            musicCount = artist.optInt("musicSize", 0),
                            albumCount = artist.optInt("albumSize", 0)
                        )
                    )
                }
            }
    }
}
