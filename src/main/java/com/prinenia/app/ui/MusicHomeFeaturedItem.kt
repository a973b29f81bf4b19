/*
 * Composable lazy-list item renderer that shows one of three fixed featured cards and opens a
 * search for that card's query when the lambda fires.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.prinenia.app.data.MusicSong

internal class MusicHomeFeaturedItem(
    private val onOpenSearch: (String) -> Unit,
    private val discover: MutableState<List<MusicSong>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index picks one of three fixed title, subtitle and query triples, so only indices 0
        // to 2 are valid; for example, index 1 yields the second triple.
        val (title, subtitle, queryText) = listOf(
            Triple("抖音出圈神曲", "全网都在用的 BGM", "抖音热歌"),
            Triple("怀旧经典 500 首", "回忆 90 后往事", "怀旧经典"),
            Triple("甜歌 Kpop", "甜妹气泡与星星", "甜歌"),
        )[index]
        MusicPlaylistCard(
            title = title,
            subtitle = subtitle,
            tag = queryText,
            coverUrl = discover.value.getOrNull(index)?.cover.orEmpty(),
        ) {
            onOpenSearch(queryText)
        }
    }
}
