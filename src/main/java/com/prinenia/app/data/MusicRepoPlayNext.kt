/*
 * Plays the song and passes any non-null result of playSong to setPlayerError.
 */
package com.prinenia.app.data

suspend fun playNext(song: MusicSong) {
    MusicRepo.playSong(song)?.let(MusicRepo::setPlayerError)
}
