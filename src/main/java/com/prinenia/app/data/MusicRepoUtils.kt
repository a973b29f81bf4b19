/*
 * Helpers for reading track JSON: they detect paid tracks on two platforms, force cover URLs to
 * https, and format epoch milliseconds as yyyy-MM-dd.
 */
@file:JvmName("MusicRepoKt")

package com.prinenia.app.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

internal fun neteaseVip(track: JSONObject): Boolean {
    if (track.optInt("fee", 0) == 1) return true
    return track.optJSONObject("privilege")?.optInt("fee", 0) == 1
}

internal fun qqVip(track: JSONObject): Boolean =
    track.optJSONObject("pay")?.optInt("payplay", 0) == 1

internal fun coverUrl(raw: String): String {
    if (raw.isBlank()) return ""
    val u = raw.trim().replace("http://", "https://")
    // Only music.126.net URLs without a query string get ?param=300y300 appended, and all other
    // URLs pass through unchanged.
    return if (u.contains("music.126.net") && !u.contains("?")) "$u?param=300y300" else u
}

internal fun formatEpochDay(ms: Long): String {
    if (ms <= 0) return ""
    return runCatching {
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(ms))
    }.getOrDefault("")
}
