/*
 * Renders one row per (text, label) hint pair in a lazy list: a zero-padded ordinal, the hint text
 * and an icon chosen by the label. Clicking the row calls searchSingleMusicResult with the shared
 * query, searched, loading, message, results and playlistResults states, so the search writes into
 * the same state holders the rest of the screen reads. The label decides both the icon and the
 * search type passed along.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinenia.app.data.MusicPlatform
import com.prinenia.app.data.MusicSong
import com.prinenia.app.data.MusicUserPlaylist
import kotlinx.coroutines.CoroutineScope

// Row of a numbered search hint; tapping it runs a search for that hint.
internal class MusicSearchIndexedItem(private val items: List<Pair<String, String>>, private val scope: CoroutineScope, private val platform: MusicPlatform, private val query: MutableState<String>, private val searched: MutableState<Boolean>, private val loading: MutableState<Boolean>, private val message: MutableState<String>, private val results: MutableState<List<MusicSong>>, private val playlistResults: MutableState<List<MusicUserPlaylist>>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val entry = items[index]
        val modifier = Modifier.fillMaxWidth()
        // The click lambda is remembered with scope, platform and entry as keys, so it is rebuilt
        // only when one of them changes. The state holders are captured as objects, not as their
        // current values.
        val onClick = remember(scope, platform, entry) {
            {
                // Only the exact label 歌手 is passed through as 歌手; every other label is searched
                // as 单曲.
                searchSingleMusicResult(query, searched, loading, message, platform, entry.first, scope, results, playlistResults, if (entry.second == "歌手") "歌手" else "单曲")
            }
        }
        // clickable comes before padding, so the 12dp vertical padding lies inside the tappable
        // area.
        val rowModifier = modifier.clickable(onClick = onClick).padding(vertical = 12.dp)
        val verticalAlignment = Alignment.CenterVertically
        val icon: ImageVector = if (entry.second == "歌手") Icons.Filled.Person else Icons.Filled.MusicNote
        Row(rowModifier, Arrangement.Start, verticalAlignment) {
            // The ordinal is one-based and padded to two digits: index 0 shows 01 and index 11
            // shows 12. From index 99 on it shows three digits without padding.
            Text((index + 1).toString().padStart(2, '0'), Modifier.width(36.dp), color = musicBlue, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(entry.first, Modifier.weight(1f), color = musicTitle, fontSize = 15.sp)
            Icon(icon, null, Modifier.size(16.dp), tint = musicBlue)
        }
        // A divider follows every row, including the last one.
        HorizontalDivider(thickness = 0.7.dp, color = Color(0xFFEDEFF4))
    }
}
