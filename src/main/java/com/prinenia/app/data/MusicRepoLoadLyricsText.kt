/*
 * Gets a song's raw lyric text through the repository.
 */
package com.prinenia.app.data

internal suspend fun fetchLyricText(song: MusicSong): String = MusicRepo.fetchLyricRaw(song)
