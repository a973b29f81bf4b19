/*
 * Click handler that calls seekToLyricLine with the lyric line it was built with.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicLyricLine

internal class MusicLyricLineClick(private val line: MusicLyricLine) : () -> Unit {
    override operator fun invoke() {
        seekToLyricLine(line)
    }
}
