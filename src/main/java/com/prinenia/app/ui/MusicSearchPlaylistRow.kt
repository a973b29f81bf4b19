/*
 * Draws one row of playlist cards, taken by index from a list of rows that are already grouped.
 * Each card gets an equal share of the row width. Each card also gets its own action object, built
 * from the playlist, the shared coroutine scope and the message state. That object is remembered,
 * so it is rebuilt only when the scope or the playlist changes.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prinenia.app.data.MusicUserPlaylist

import kotlinx.coroutines.CoroutineScope

class MusicSearchPlaylistRow(
    private val items: List<List<MusicUserPlaylist>>,
    private val coroutineScope: CoroutineScope,
    private val message: MutableState<String>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        idx: Int
    ) {
        // `idx` must be a valid index into `items`. An empty inner list gives an empty row with no
        // spacer.
        val row = items[idx]
        Row(
            Modifier.fillMaxWidth().padding(bottom = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (playlist in row) {
                SearchPlaylistCard(
                    playlist,
                    Modifier.weight(1f),
                    remember(coroutineScope, playlist) {
                        MusicSearchPlaylistAction(playlist, coroutineScope, message)
                    }
                )
            }
            // A lone card keeps half the row width
            if (row.size == 1) {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
