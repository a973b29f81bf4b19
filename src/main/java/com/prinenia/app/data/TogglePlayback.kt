/*
 * Calls playSong with the song and MusicRepo's last stored position.
 */
package com.prinenia.app.data

suspend fun togglePlayback(song: MusicSong) { MusicRepo.playSong(song, MusicRepo.positionMs) }
