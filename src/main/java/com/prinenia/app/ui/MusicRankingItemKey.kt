/*
 * Turns a key function over (index, entry) into an index-only lookup for lazy-list item keys.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicSong

// 音乐排行列表项标识 key
class MusicRankingItemKey(
    val key: (Int, Pair<MusicSong, Int>) -> Any,
    val items: List<Pair<MusicSong, Int>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
