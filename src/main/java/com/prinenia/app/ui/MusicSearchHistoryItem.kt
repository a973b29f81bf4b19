/*
 * Renders the recent-search block of a search list as a lazy-list item. It shows a header row with
 * a clear action, then up to three query chips taken from MusicRepo.recentQueries. Tapping a chip
 * passes every captured search state holder, plus that chip's text, to musicSearchScreenSearch.
 * The chip therefore acts as if the user had searched that query again. Only the clear action
 * talks to the repository directly.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prinenia.app.data.MusicPlatform
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong
import com.prinenia.app.data.MusicUserPlaylist

import kotlinx.coroutines.CoroutineScope

/**
 * The search state is held as MutableState references rather than plain values. A search started
 * from a chip therefore writes into the same state objects the caller passed in.
 */
internal class MusicSearchHistoryItem(
    private val scope: CoroutineScope,
    private val platform: MusicPlatform,
    private val query: MutableState<String>,
    private val searched: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val results: MutableState<List<MusicSong>>,
    private val playlistResults: MutableState<List<MusicUserPlaylist>>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "最近搜索",
                        color = MusicTitle,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // weight(1f) takes all remaining width in the Row. This pushes the clear
                    // action to the right edge, however long the header text is.
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = "清空",
                        modifier = Modifier.clickable {
                            // Only the repository's stored recent queries are cleared. The query,
                            // results, message and flags held by this item are left as they are.
                            MusicRepo.clearRecentQueries()
                        },
                        color = MusicBlue,
                        fontSize = 11.sp,
                    )
                }
                Spacer(modifier = Modifier.height(10.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // take(3) shows at most the first three stored queries. With five stored,
                    // three chips appear; with one, only one appears. With none, the row is empty
                    // but the surrounding spacers still render. Inside the lambda, item is the
                    // query string and shadows the LazyItemScope parameter of invoke.
                    MusicRepo.recentQueries.take(3).forEach { item ->
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(MusicPanelBg)
                                .clickable {
                                    // The whole pill is the click target, and padding is applied
                                    // after clickable. The 12 by 6 dp inset therefore lies inside
                                    // the tappable area. Tapping the text or its trailing mark
                                    // runs the same search with this chip's query.
                                    musicSearchScreenSearch(
                                        scope = scope,
                                        query = query,
                                        searched = searched,
                                        loading = loading,
                                        message = message,
                                        platform = platform,
                                        results = results,
                                        playlistResults = playlistResults,
                                        searchQuery = item,
                                    )
                                }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        ) {
                            Text(
                                text = "$item ×",
                                color = MusicTitle,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
                // The 22 dp gap separates this block from the next list item.
                Spacer(modifier = Modifier.height(22.dp))
    }
}
