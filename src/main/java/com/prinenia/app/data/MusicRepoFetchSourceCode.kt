/*
 * Downloads a source script from its own URL, then from proxy and mirror rewrites of it, and
 * returns the first non-blank body that looksLikeSource accepts, or null.
 */
package com.prinenia.app.data

internal suspend fun MusicRepo.fetchSourceCode(entry: MusicSourceEntry): String? {
    // The original URL first, then mirror/proxy variants of it
    val urls = buildList {
        add(entry.url)
        add("https://ghproxy.net/${entry.url}")
        add("https://mirror.ghproxy.com/${entry.url}")
        // This mirror takes only the path after the raw.githubusercontent.com prefix, while the
        // proxies above prepend to the whole URL.
        add("https://raw.gitmirror.com/${entry.url.removePrefix("https://raw.githubusercontent.com/")}")
        val fallback = jsDelivrUrl(entry.url)
        if (fallback.isNotBlank()) add(fallback)
    }.distinct()
    // A failed or blank download moves on to the next URL; a leading byte-order mark is stripped
    // first.
    urls.forEachIndexed { index, url ->
        val content = httpGet(url, mapOf("Referer" to "https://sources.example/"), "")
            ?.trim()
            ?.removePrefix("\uFEFF")
            ?.takeIf { it.isNotBlank() }
            ?: return@forEachIndexed
        if (looksLikeSource(content)) return content
        if (index == urls.lastIndex) return null
    }
    return null
}
