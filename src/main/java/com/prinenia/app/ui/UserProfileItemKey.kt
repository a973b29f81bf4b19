/*
 * Gets each index's key by passing the song at that index to the supplied function.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicSong

internal class UserProfileItemKey(
    private val key:   (MusicSong) -> Any?,
    private val items: List<MusicSong>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
