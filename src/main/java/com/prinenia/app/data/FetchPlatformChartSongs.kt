/*
 * Maps a chart key to the platform's chart id, then fetches with limit; an unknown key gives an
 * empty list without a request.
 */
package com.prinenia.app.data

suspend fun fetchPlatformChartSongs(platform: MusicPlatform, key: String, limit: Int): List<MusicSong> = when (platform) {
    MusicPlatform.NETEASE -> MusicRepo.neteaseChartId(key)?.let { id -> MusicRepo.fetchNeteaseChart(id, limit) }.orEmpty()
    MusicPlatform.QQ -> MusicRepo.qqChartId(key)?.let { id -> MusicRepo.fetchQQChart(id, limit) }.orEmpty()
}
