/*
 * Returns a platform's charts from the memory cache, then from stored charts, or else by fetching
 * the catalog anew. Fetched charts get their top 12 songs filled, then are cached with the fetch
 * time both in memory and in storage. Failed or empty fetches fall back to the memory cache, which
 * may be stale.
 */
package com.prinenia.app.data

internal suspend fun platformCharts(platform: MusicPlatform, forceRefresh: Boolean = false): List<MusicChart> {
    val now = System.currentTimeMillis()
    // Cached and persisted charts are reused for eight hours unless a refresh is forced
    if (!forceRefresh) {
        MusicRepo.chartsCache[platform]?.takeIf { it.isNotEmpty() && now - (MusicRepo.chartsAt[platform] ?: 0L) < 8 * 60 * 60_000L }
            ?.let { return it }
        // Missing prefs or a missing stored time read as 0, which counts as expired.
        val persistedAt = MusicRepo.prefs?.getLong("charts_at_" + platform.name, 0L) ?: 0L
        if (now - persistedAt < 8 * 60 * 60_000L) {
            MusicRepo.readCharts(platform).takeIf { it.isNotEmpty() }?.let {
                MusicRepo.chartsCache[platform] = it
                // Keeping the stored time stops the in-memory copy from outliving the stored one.
                MusicRepo.chartsAt[platform] = persistedAt
                return it
            }
        }
    }
    val fresh = runCatching {
        when (platform) {
            MusicPlatform.NETEASE -> MusicRepo.neteaseChartCatalog()
            MusicPlatform.QQ -> MusicRepo.qqChartCatalog()
        }
    }.getOrElse { return MusicRepo.chartsCache[platform] ?: emptyList() }
    if (fresh.isEmpty()) return MusicRepo.chartsCache[platform] ?: emptyList()
    val filled = runCatching { MusicRepo.fillChartTopSongs(fresh, topN = 12) }.getOrElse { fresh }
    MusicRepo.chartsCache[platform] = filled
    MusicRepo.chartsAt[platform] = now
    MusicRepo.persistCharts(
            platform,
            filled,
            now
    )
    return filled
}
