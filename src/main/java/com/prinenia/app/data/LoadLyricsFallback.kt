package com.prinenia.app.data

/**
 * Fetches the raw lyrics of the alternate song and returns them unchanged.
 */
internal suspend fun loadLyricsFallback(alt: MusicSong): String = MusicRepo.fetchLyricRaw(alt)
