/*
 * Translates text through the MyMemory API, with languagePair picking the pair from the text
 * itself, and returns the translation or an empty string on any failure.
 */
package com.prinenia.app.data

import java.net.URLEncoder
import org.json.JSONObject

internal suspend fun MusicRepo.fetchTranslation(raw: String): String {
    return runCatching {
        val response = httpGet(
            "https://api.mymemory.translated.net/get?q=${URLEncoder.encode(raw, "UTF-8")}&langpair=${URLEncoder.encode(languagePair(raw), "UTF-8")}",
            mapOf("Referer" to "https://mymemory.translated.net/"),
            "",
        ).orEmpty()
        JSONObject(response).optJSONObject("responseData")?.optString("translatedText").orEmpty()
    }.getOrDefault("")
}
