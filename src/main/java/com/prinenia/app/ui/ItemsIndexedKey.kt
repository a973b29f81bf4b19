package com.prinenia.app.ui

import com.prinenia.app.data.MusicSong

import kotlin.jvm.internal.Lambda

/** itemsIndexed key: hands the index and its item to the key function. */
class ItemsIndexedKey(
    private val key: (Int, MusicSong) -> Any,
    private val items: List<MusicSong>,
) : Lambda<Any>(1), (Int) -> Any {
    /**
     * Passes the position and the song at it; an index outside items throws.
     */
    override fun invoke(i: Int): Any = key(i.toInt(), items.get(i.toInt()))

}
