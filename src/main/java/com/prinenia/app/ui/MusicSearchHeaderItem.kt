/*
 * Renders the header above the search results in a lazy list: two pill tabs labelled with the song
 * and playlist counts, a title row with a source label, a summary line and an optional message.
 * Every value is read from shared Compose state, so any change to the results, query, tab or
 * message recomposes the header. Tapping a tab writes its index into resultTab, and the branches
 * below read that index to choose song data (0) or playlist data (any other value).
 */
package com.prinenia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong
import com.prinenia.app.data.MusicUserPlaylist

internal class MusicSearchHeaderItem(
    private val results: MutableState<List<MusicSong>>,
    private val playlistResults: MutableState<List<MusicUserPlaylist>>,
    private val resultTab: MutableIntState,
    private val query: MutableState<String>,
    private val message: MutableState<String>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Tab labels embed the current list sizes, so 3 songs and 0 playlists give "歌曲 3" and "歌单
        // 0"; the order matters because index 0 is treated as the song tab everywhere below.
        val tabs = listOf("歌曲 ${results.value.size}", "歌单 ${playlistResults.value.size}")
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A tab counts as selected only when the stored index equals its position; a click
            // sets resultTab, and both pills recolour on the next recomposition.
            tabs.forEachIndexed { index, tab ->
                val selected = resultTab.intValue == index
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (selected) musicBlue else MusicPanelBg)
                        .clickable { resultTab.intValue = index }
                        .padding(horizontal = 18.dp, vertical = 9.dp)
                ) {
                    Text(
                        tab,
                        color = if (selected) Color.White else musicTitle,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
            }
        }

        Spacer(Modifier.height(18.dp))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "搜索结果",
                modifier = Modifier.weight(1f),
                color = musicTitle,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                if (resultTab.intValue == 0) MusicRepo.defaultPlatform().short else "网易云",
                color = musicBlue,
                fontSize = 11.sp
            )
        }
        Spacer(Modifier.height(4.dp))
        // The count follows the active tab, and any index other than 0 falls through to the
        // playlist list.
        val resultCount = if (resultTab.intValue == 0) results.value.size else playlistResults.value.size
        // Zero results switches to a not-found sentence quoting the query; otherwise the query
        // "abc" with 5 songs reads "「abc」的搜索结果 · 找到 5 首".
        val resultCountText = if (resultCount == 0) {
            "没有找到「${query.value}」"
        } else {
            val unitName = if (resultTab.intValue == 0) "首" else "个歌单"
            "「${query.value}」的搜索结果 · 找到 $resultCount $unitName"
        }
        Text(
            resultCountText,
            color = inkMuted,
            fontSize = 11.sp
        )
        // Blank messages, including whitespace-only ones, add neither the spacer nor the text.
        if (message.value.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                message.value,
                color = Color(0xFFB33D3D),
                fontSize = 11.sp
            )
        }
        Spacer(Modifier.height(12.dp))
    }
}
