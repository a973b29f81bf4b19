/*
 * Hands a song and its playable straight to MusicRepo.startPlayer.
 */
package com.prinenia.app.data

suspend fun playSongStartBody(song: MusicSong, playable: MusicRepo.Playable) {
    MusicRepo.startPlayer(song, playable)
}
