package com.prinenia.app.ui

import android.content.Context
import android.widget.Toast

import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong

class PlaySongAction(
    private val song: MusicSong,
    private val context: Context,
    private val onOpenPlayer: () -> Unit
) {
    suspend fun run() {
        val error = MusicRepo.playSong(song)
        // A non-null result from playSong is an error message, so the player opens only on
        // success.
        if (error != null) Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
        else onOpenPlayer()
    }
}
