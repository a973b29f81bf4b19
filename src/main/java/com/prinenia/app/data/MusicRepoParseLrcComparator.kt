/*
 * Orders lyric lines by their timestamp, earliest first.
 */
package com.prinenia.app.data

internal fun MusicRepo.parseLrcComparator() = compareBy<MusicLyricLine> { it.timeMs }
