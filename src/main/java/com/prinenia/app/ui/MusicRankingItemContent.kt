/*
 * Draws one ranking row for a lazy list: rank, cover, title, artist, play count and a divider.
 * Each entry pairs a song with its play count. Tapping passes the song, with the stored scope,
 * context and callback, to musicRankingPlay.
 */
package com.prinenia.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong
import kotlinx.coroutines.CoroutineScope

// 音乐排行单曲项渲染（封面/名称/播放次数）
class MusicRankingItemContent(
    val items: List<Pair<MusicSong, Int>>,
    val scope: CoroutineScope,
    val context: Context,
    val onOpenPlayer: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Splits the entry into song and play count; an index outside items throws before anything
        // is drawn.
        val (song, plays) = items[index]
        // Clip comes before clickable so the ripple follows the rounded corners, and padding comes
        // after it so the padded area also takes taps.
        Row(modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable { musicRankingPlay(scope, context, onOpenPlayer, song) }
            .padding(horizontal = 10.dp, vertical = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically){
            // Rank is 1-based, so index 0 shows "1"; indexes 0 to 2 are bold and blue, later ones
            // muted.
            Text(
                text = "" + (index + 1),
                modifier = Modifier.width(26.dp),
                color = if (index < 3) MusicBlue else InkMuted,
                fontSize = 13.sp,
                fontWeight = if (index < 3) FontWeight.Bold else FontWeight.Normal,
            )
            MusicCover(song.cover, 48.dp)
            Spacer(modifier = Modifier.width(12.dp))
            // Weight 1f gives the text column the width left after the fixed-size pieces, so long
            // titles ellipsize instead of crowding the play count.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start){
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically){
                    // Blue semibold only when the id of MusicRepo.nowPlaying equals this song's
                    // id.
                    Text(
                        text = song.name,
                        modifier = Modifier.weight(1f),
                        color = if (MusicRepo.nowPlaying?.id == song.id) MusicBlue else MusicTitle,
                        fontSize = 15.sp,
                        fontWeight = if (MusicRepo.nowPlaying?.id == song.id) FontWeight.SemiBold else FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // A blank artist, such as "  ", falls back to the platform label.
                Text(
                    text = song.artist.ifBlank { song.platform.label },
                    color = InkMuted,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Play count with the 次 suffix, e.g. 1520 shows as "1520 次".
            Text(text = "$plays 次", color = InkMuted, fontSize = 11.sp)
            Spacer(modifier = Modifier.width(8.dp))
            Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = "播放", modifier = Modifier.size(22.dp), tint = MusicBlue)
        }
        // The divider sits outside the Row, so it is not part of the clickable area.
        HorizontalDivider(color = Color(0xFFEDEEF4))
    }
}
