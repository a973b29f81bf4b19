/*
 * Fetches a JSON version manifest over HTTP on the IO dispatcher, turns it into an Info and
 * compares it with the running app's version. check drives the path: normalizeUrl, then fetchInfo,
 * which calls httpGet and LenientJson. Any thrown error becomes a failed Info through shortReason.
 * isNewer then decides whether a successful Info is an upgrade.
 */
package com.prinenia.app.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object MuseUpdateRepo {
    internal const val MANIFEST_URL = "https://updates.example/muse/raw/master/update.json"

    data class Info(
        val ok: Boolean,
        val version: String = "",
        val versionCode: Long = 0,
        val notes: String = "",
        val downloadUrl: String = "",
        val releaseDate: String = "",
        val notesUrl: String = "",
        val error: String? = null
    )

    /**
     * Never throws for fetch or parse failures, because runCatching turns every exception into an
     * Info with ok false and a shortened message.
     */
    suspend fun check(): Info = withContext(Dispatchers.IO) {
        runCatching {
            fetchInfo(normalizeUrl(MANIFEST_URL))
        }.getOrElse {
            Info(false, error = shortReason(it))
        }
    }

    // Turns a repository "blob" page link into its raw file link.
    internal fun normalizeUrl(url: String): String = url.replace("/blob/", "/raw/")

    internal fun fetchInfo(url: String): Info {
        val body = httpGet(url)
        val root = LenientJson.objectOrNull(body) ?: return Info(
            ok = false,
            error = invalidJsonReason(body)
        )
        // Each field prefers its main key and falls back to an alias when that is blank; optString
        // yields an empty string for absent keys, so a missing pair leaves the field empty.
        val version = root.optString("version_name").ifBlank { root.optString("version") }.trim()
        val notes = root.optString("update_message").ifBlank { root.optString("notes") }
        val download = LenientJson.cleanUrl(root.optString("download_url").ifBlank { root.optString("url") })
        val releaseDate = root.optString("release_date").ifBlank { root.optString("date") }
        val notesUrl = root.optString("notes_url").ifBlank { root.optString("changelog_url") }
        val code = root.optLong("version_code", 0L)
        // Checks run in order, so a missing version is reported ahead of a missing download link.
        return when {
            version.isBlank() -> Info(false, error = "Version manifest is missing version_name")
            download.isBlank() -> Info(false, error = "Version manifest is missing download_url")
            // Rejects manifests whose version code or download link point to another app.
            code > 500 || download.contains("CampusExit", ignoreCase = true) ->
                Info(false, error = "Version manifest does not belong to MUSE")
            else -> Info(true, version, code, notes, download, releaseDate, notesUrl)
        }
    }

    private fun invalidJsonReason(text: String): String {
        if (text.isBlank()) return "Version manifest is empty"
        // Parses the text again with JSONObject only to capture the parser's error message.
        val cause = runCatching { JSONObject(text) }.exceptionOrNull()
        val detail = cause?.message.orEmpty()
            .substringBefore(" of ")
            .substringBefore('\n')
            .trim()
        return if (detail.isBlank()) "Version manifest is not valid JSON" else "Version manifest is not valid JSON: $detail"
    }

    internal fun shortReason(error: Throwable): String {
        val raw = error.message.orEmpty()
        val cleaned = raw
            .substringBefore(" of ")
            .substringBefore('\n')
            .trim()
        // A message holding '{' whose cleaned form is longer than 90 characters is replaced by a
        // generic text; any other message is capped at 120 characters.
        if (cleaned.isBlank() || (raw.contains('{') && cleaned.length > 90)) {
            return "Update check failed"
        }
        return cleaned.take(120)
    }

    fun isNewer(info: Info, currentName: String, currentCode: Long): Boolean {
        if (!info.ok) return false
        // Version codes decide only when both are positive; otherwise names are compared, so
        // "1.10" against "1.9" compares 10 with 9 and counts as newer.
        if (info.versionCode > 0 && currentCode > 0) return info.versionCode > currentCode
        return compareVersion(info.version, currentName) > 0
    }

    private fun compareVersion(a: String, b: String): Int {
        // Non-numeric segments are dropped and missing ones count as 0, so "2.0" equals "2" and
        // "1.2-beta" compares as 1.2.
        val ap = a.split(".", "-").mapNotNull { it.toIntOrNull() }
        val bp = b.split(".", "-").mapNotNull { it.toIntOrNull() }
        for (i in 0 until maxOf(ap.size, bp.size)) {
            val av = ap.getOrElse(i) { 0 }
            val bv = bp.getOrElse(i) { 0 }
            if (av != bv) return av.compareTo(bv)
        }
        return 0
    }

    private fun httpGet(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 15000
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json,text/plain,*/*")
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            val code = conn.responseCode
            // A non-2xx status becomes an IOException, which check reports as text such as "Server
            // returned 404".
            if (code !in 200..299) throw IOException("Server returned $code")
            return conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

}
