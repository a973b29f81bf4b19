/*
 * Turns a key function over (index, entry) into an index-only lookup for lazy-list item keys.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicSong

// 音乐排行列表项标识 key
class MusicRankingItemKey(
    val key: (Int, Pair<MusicSong, Int>) -> Any,
    val items: List<Pair<MusicSong, Int>>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        val index: Int = p1
        return key(index, items[index])
    }
}
