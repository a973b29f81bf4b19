/*
 * Turns a per-playlist content-type function into an index-based one by looking up items[index];
 * an out-of-range index throws.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicUserPlaylist

class MusicHomeLibraryContentType(
    private val contentType: (MusicUserPlaylist) -> Any?,
    private val items: List<MusicUserPlaylist>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
