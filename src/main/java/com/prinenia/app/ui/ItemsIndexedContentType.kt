package com.prinenia.app.ui

import com.prinenia.app.data.MusicSong

import kotlin.jvm.internal.Lambda

/** itemsIndexed content type: null for every item. */
class ItemsIndexedContentType(
    private val items: List<MusicSong>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The lookup still runs, so an out-of-range index throws; null gives every row one shared
        // content type.
        items.get(i.toInt())
        return null
    }

}
