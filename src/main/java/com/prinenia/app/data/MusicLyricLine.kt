/*
 * One lyric line: its text paired with a timestamp in milliseconds.
 */
package com.prinenia.app.data

data class MusicLyricLine(
    val timeMs: Long,
    val text: String,
)
