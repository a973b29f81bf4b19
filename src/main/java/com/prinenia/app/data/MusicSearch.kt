/*
 * Trims the keyword and hands it to the platform's MusicRepo search. A blank keyword returns an
 * empty list without calling either search.
 */
package com.prinenia.app.data

import kotlinx.coroutines.CoroutineScope

internal class MusicSearch(private val keyword: String, private val platform: MusicPlatform) {
    suspend operator fun CoroutineScope.invoke(): List<MusicSong> {
        val query = keyword.trim()
        if (query.isBlank()) return emptyList()
        return when (platform) {
            MusicPlatform.NETEASE -> MusicRepo.searchNetease(query)
            MusicPlatform.QQ -> MusicRepo.searchQQ(query)
        }
    }
}
