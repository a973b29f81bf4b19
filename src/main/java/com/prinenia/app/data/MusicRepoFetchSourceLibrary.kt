/*
 * Reads the source listing page, cuts out the JavaScript array assigned to allFiles and parses it
 * as JSON into MusicSourceEntry items. A blank page, a missing marker or bracket, or invalid JSON
 * all yield an empty list.
 */
package com.prinenia.app.data

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun MusicRepo.fetchSourceLibrary(): List<MusicSourceEntry> {
    val html = httpGetUntil("https://sources.example/lx/", "];", 400_000).orEmpty()
    if (html.isBlank()) return emptyList()
    // The page embeds the source list as a JS array literal assigned to `allFiles`
    val markerIndex = html.indexOf("const allFiles")
    if (markerIndex < 0) return emptyList()
    val arrayStart = html.indexOf('[', markerIndex)
    if (arrayStart < 0) return emptyList()
    // The end is the last '}' in the whole page, and "]" is appended, so `[{"a":1},{"b":2},];` is
    // parsed as `[{"a":1},{"b":2}]` with the trailing comma dropped.
    val arrayEnd = html.lastIndexOf('}')
    if (arrayEnd <= arrayStart) return emptyList()
    val arrayText = html.substring(arrayStart, arrayEnd + 1) + "]"
    return runCatching {
        val array = JSONArray(arrayText)
        buildList {
            for (index in 0 until array.length()) {
                val item: JSONObject = array.optJSONObject(index) ?: continue
                // name loses a ".js" suffix, time keeps its first ten characters, and escaped "\/"
                // in url becomes "/".
                add(
                    MusicSourceEntry(
                        name = item.optString("name").removeSuffix(".js"),
                        version = item.optString("version"),
                        category = item.optString("category"),
                        time = item.optString("time").take(10),
                        size = item.optLong("size"),
                        url = item.optString("url").replace("\\/", "/"),
                    ),
                )
            }
        }
    }.getOrDefault(emptyList())
}
