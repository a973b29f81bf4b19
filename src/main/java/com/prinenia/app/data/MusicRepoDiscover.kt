/*
 * Returns daily recommended songs per platform, reusing one cached list per calendar day and
 * reshuffling it on each hit.
 */
package com.prinenia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 每日推荐：同一天内复用该平台缓存的歌曲并打乱顺序，否则重新拉取并按平台、按天缓存。 */
suspend fun discover(platform: MusicPlatform): List<MusicSong> = withContext(Dispatchers.IO) {
    val day = try {
        val c = java.util.Calendar.getInstance()
        // DAY_OF_YEAR stays below 1000, so day 45 gives year*1000+45 and values never repeat
        // across years; any exception yields 0.
        c.get(java.util.Calendar.YEAR) * 1000 + c.get(java.util.Calendar.DAY_OF_YEAR)
    } catch (e: Throwable) { 0 }
    // With null prefs, null never equals day, so nothing is read from or stored to the cache.
    val cached = MusicRepo.prefs?.getInt("discover_day_" + platform.name, -1) == day
    if (cached) {
        val hit = MusicRepo.readSongs("discover_cache_" + platform.name)
        if (hit.isNotEmpty()) return@withContext hit.shuffled()
    }
    val real = when (platform) {
        MusicPlatform.NETEASE -> MusicRepo.discoverNetease()
        MusicPlatform.QQ -> MusicRepo.discoverQQ()
    }
    // An empty fetch is returned uncached, so the next call fetches again.
    if (real.isEmpty()) return@withContext real
    val shuffled = real.shuffled()
    MusicRepo.persistSongs("discover_cache_" + platform.name, shuffled)
    MusicRepo.prefs?.edit()?.putInt("discover_day_" + platform.name, day)?.apply()
    shuffled
}
