/*
 * Looks up a NetEase search match that carries a play id.
 */
package com.prinenia.app.data

internal suspend fun findSongWithPlayId(song: MusicSong): MusicSong? {
    // The query joins the name and the first listed artist, and search failures give null.
    val query = listOf(song.name, song.artist.substringBefore(" / ")).filter { it.isNotBlank() }.joinToString(" ")
    return runCatching {
        MusicRepo.search(MusicPlatform.NETEASE, query).firstOrNull { it.playId.isNotBlank() }
    }.getOrNull()
}
