/*
 * Turns a per-song content-type function into an index-based one by looking up the song first.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicSong

internal class UserProfileContentType(
    private val contentType: (MusicSong) -> Any?,
    private val items:        List<MusicSong>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
