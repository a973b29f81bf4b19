/*
 * Plays the song and passes any non-null playSong result to setPlayerError.
 */
package com.prinenia.app.data

suspend fun playPrev(song: MusicSong) {
    MusicRepo.playSong(song)?.let(MusicRepo::setPlayerError)
}
