package com.prinenia.app.data

import kotlinx.coroutines.CoroutineScope

internal class PlaylistSearch(private val keyword: String, private val platform: MusicPlatform) {
    suspend operator fun CoroutineScope.invoke(): List<MusicUserPlaylist> {
        val query = keyword.trim()
        if (query.isBlank()) return emptyList()
        // NetEase is searched first for every platform; for QQ Music, QQ's own
        // playlist search is used only when NetEase finds nothing.
        val primary = runCatching { MusicRepo.searchNeteasePlaylists(query) }.getOrDefault(emptyList())
        return when (platform) {
            MusicPlatform.NETEASE -> primary
            // A failed NetEase search counts as empty, so QQ is then tried; a failed QQ search
            // also yields an empty list.
            MusicPlatform.QQ -> primary.ifEmpty {
                runCatching { MusicRepo.searchQQPlaylists(query) }.getOrDefault(emptyList())
            }
        }
    }
}
