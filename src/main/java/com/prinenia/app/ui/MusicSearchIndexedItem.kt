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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
    /**
     * Bits 6 of flags describe itemScope and bits 48 describe index. When the caller has not
     * filled them in, changed() sets them here so the skip test below can rely on them.
     */
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val composer = currentComposer
        val flags = 0
        var dirty = flags
        with (composer) {
            sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
            if (flags and 6 == 0) {
                dirty = dirty or if (changed(itemScope)) 4 else 2
            }
            if (flags and 48 == 0) {
                dirty = dirty or if ((changed(index))) 32 else 16
            }
            // The row is skipped only when neither itemScope nor index changed and the composer
            // allows skipping.
            if (dirty and 147 xor 146 != 0 || !skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
                }
                val entry = items[index]
                startReplaceGroup(1127123732)
                val modifier = Modifier.fillMaxWidth()
                startReplaceGroup(1144740549)
                // The click handler is rebuilt when the scope instance, the platform or the entry
                // changes. Without these keys it would search with an old platform or hint.
                val invalid = (changedInstance(scope) or changed(platform) or changed(entry))
                var clickValue = rememberedValue()
                if (invalid or (clickValue === Composer.Companion.Empty)) {
                    val currentScope = scope
                    val currentPlatform = platform
                    clickValue = object : Function0<Unit> {
                        override fun invoke() {
                            // Only a hint whose second element is exactly "歌手" searches as "歌手".
                            // Every other value searches as "单曲".
                            searchSingleMusicResult(query, searched, loading, message, currentPlatform, entry.first, currentScope, results, playlistResults, if (entry.second == "歌手") "歌手" else "单曲")
                        }
                    }
                    updateRememberedValue(clickValue)
                }
                val onClick = (clickValue as Function0<Unit>)
                endReplaceGroup()
                val rowModifier = modifier.clickable(onClick = onClick).padding(vertical = 12.dp)
                val verticalAlignment = Alignment.CenterVertically
                val icon: ImageVector = if (entry.second == "歌手") Icons.Filled.Person else Icons.Filled.MusicNote
                Row(rowModifier, Arrangement.Start, verticalAlignment) {
                    // The number is one-based and padded to two digits. Index 0 shows "01" and index 9
                    // shows "10", while index 99 shows "100" with no padding.
                    Text((index + 1).toString().padStart(2, '0'), Modifier.width(36.dp), color = musicBlue, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    // The weight lets the title take whatever width is left after the fixed 36dp
                    // number column and the 16dp icon.
                    Text(entry.first, Modifier.weight(1f), color = musicTitle, fontSize = 15.sp)
                    Icon(icon, null, Modifier.size(16.dp), tint = musicBlue)
                }
                // The divider sits outside the Row, so it is drawn below each hint across the full
                // item width.
                HorizontalDivider(thickness = 0.7.dp, color = Color(0xFFEDEFF4))
                endReplaceGroup()
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
                return
            }
            skipToGroupEnd()
        }
    }
}
