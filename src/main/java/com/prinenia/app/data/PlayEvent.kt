package com.prinenia.app.data

/**
 * Private at top level, so only this file can use it.
 */
private data class PlayEvent(
    val song: MusicSong,
    val at: Long,
)
