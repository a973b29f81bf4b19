/*
 * Gives every ranking row a null content type, reading the entry first, which throws for an
 * out-of-range index.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicSong

// 音乐排行列表 contentType 生成
class MusicRankingItemContentType(
    val items: List<Pair<MusicSong, Int>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
