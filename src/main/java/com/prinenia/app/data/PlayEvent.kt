package com.prinenia.app.data

/**
 * One play of a song; MusicRepo keeps these for the listening ranking.
 */
internal data class PlayEvent(
    val song: MusicSong,
    val at: Long,
)
