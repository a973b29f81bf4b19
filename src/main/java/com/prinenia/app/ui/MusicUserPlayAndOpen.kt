/*
 * Adds a song to the queue, starts playback at its position, then opens the player.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong

internal suspend fun playSongAndOpen(song: MusicSong, onOpenPlayer: () -> Unit) {
    MusicRepo.addToQueue(song)
    // The lookup is by id, so the first queue entry with that id is the one played.
    MusicRepo.playQueueAt(MusicRepo.queue.indexOfFirst { it.id == song.id })
    onOpenPlayer()
}
