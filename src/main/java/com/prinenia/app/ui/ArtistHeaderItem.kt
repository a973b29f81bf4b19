/*
 * Builds the top of the artist's list: spacing, the hero card from ArtistHeader, then a heading
 * row whose count label and play-all pill appear only when songs is non-empty. Content reads info,
 * loading and songs through .value, so Compose recomposes it whenever any of those states changes.
 * The play-all pill passes the same scope, songs and onOpenPlayer to playAt with index 0, just as
 * the song rows pass their own index.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prinenia.app.data.MusicArtistInfo
import com.prinenia.app.data.MusicSong

import kotlinx.coroutines.CoroutineScope

/** List header item: artist hero card, then the 热门歌曲 row with the song count and a play-all button. */
class ArtistHeaderItem(
    private val name: String,
    private val info: MutableState<MusicArtistInfo?>,
    private val loading: MutableState<Boolean>,
    private val songs: MutableState<List<MusicSong>>,
    private val scope: CoroutineScope,
    private val onOpenPlayer: () -> Unit,
) {
    @Composable
    fun Content(item: LazyItemScope) {


        Spacer(Modifier.height(10.dp))


        // Passes the current loading flag and info, which may still be null, so the card follows
        // both as they update.
        ArtistHeader(name, info.value, loading = loading.value)

        Spacer(Modifier.height(22.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("热门歌曲", color = musicTitle, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            // The count label is left out for an empty list, so no "0 首" text appears.
            if (songs.value.isNotEmpty()) {
                Text("${songs.value.size} 首", color = ArtistMuted, fontSize = 11.sp)
            }
            // Takes all remaining row width, which pushes the play-all pill to the right edge.
            Spacer(Modifier.weight(1f))
            if (songs.value.isNotEmpty()) {
                // clip comes before background so the fill is rounded, and 50 percent corners make
                // a pill; clickable comes before padding so the whole padded pill responds to
                // taps.
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(Color(0xFFE8ECF7))
                        .clickable { playAt(scope, songs, onOpenPlayer, 0) }
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                ) { Text("播放全部", color = ArtistBlue, fontSize = 12.sp, fontWeight = FontWeight.Medium) }
            }
        }
        Spacer(Modifier.height(10.dp))
    }

}
