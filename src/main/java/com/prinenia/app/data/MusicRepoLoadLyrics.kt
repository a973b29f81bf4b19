/*
 * Fetches and parses a song's lyrics, retrying with a NetEase search match when the first parse is
 * empty, then publishes the result.
 */
package com.prinenia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadLyrics(song: MusicSong) {
    var parsed = MusicRepo.parseLrc(withContext(Dispatchers.IO) { fetchLyricText(song) })
    if (parsed.isEmpty()) {
        withContext(Dispatchers.IO) { findSongWithPlayId(song) }?.let { netMatch ->
            parsed = MusicRepo.parseLrc(withContext(Dispatchers.IO) { MusicRepo.lyricFromSong(netMatch) })
        }
    }
    MusicRepo.setLyrics(parsed)
    // The loading flag clears only after the lyrics are set.
    MusicRepo.setLyricsLoading(false)
}
