/*
 * Draws one playlist row in a lazy list, taking the playlist from items by the index the list
 * passes in. The row shows the cover, the name, and a line with the creator and song count.
 * Tapping it runs a PlaylistClick built from the coroutine scope and the show-all, sheet, songs
 * and loading states. This class neither reads nor writes those states; it only passes them to the
 * click object.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinenia.app.data.MusicSong
import com.prinenia.app.data.MusicUserPlaylist
import kotlinx.coroutines.CoroutineScope

internal class PlaylistItemContent(
    private val items: List<MusicUserPlaylist>,
    private val coroutineScope: CoroutineScope,
    private val showAllPlaylists: MutableState<Boolean>,
    private val playlistSheet: MutableState<MusicUserPlaylist?>,
    private val playlistSongs: MutableState<List<MusicSong>>,
    private val playlistLoading: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within items, or this lookup throws.
        val playlist = items[index]
        // The click object is remembered per scope and playlist, so recomposition reuses it unless
        // one of those two changes. The state holders are not keys, so new holders passed in later
        // do not reach an existing click object.
        val onClick = remember(coroutineScope, playlist) {
            PlaylistClick(
                playlist,
                showAllPlaylists,
                coroutineScope,
                playlistSheet,
                playlistSongs,
                playlistLoading,
            )
        }
        // Clip comes before clickable so the ripple stays inside the 16dp rounded corners. Padding
        // comes after so the padded area is also tappable.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 8.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MusicCover(playlist.cover, 56.dp)
            Spacer(Modifier.width(12.dp))
            // With weight(1f) the text column takes the width left over after the 56dp cover, the
            // 12dp spacer and the 17dp arrow. Long names are then cut with an ellipsis instead of
            // pushing the arrow out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = playlist.name,
                    color = musicTitle,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(Modifier.height(3.dp))
                // A blank creator falls back to the fixed placeholder. For example, an empty
                // creator with count 12 shows the placeholder, the dot separator, then 12 and the
                // unit suffix.
                Text(
                    text = (playlist.creator.ifBlank { "猫友" }) + " · " + playlist.count + " 首",
                    color = inkMuted,
                    fontSize = 10.sp,
                    maxLines = 1,
                )
            }
            // The arrow is decorative, so it has no content description.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = inkMuted,
            )
        }
    }
}
