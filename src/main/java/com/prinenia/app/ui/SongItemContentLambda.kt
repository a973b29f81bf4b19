/*
 * Lays out one song row and bundles its many arguments into an object that implements the
 * composable function type, so a ready-made row can be passed wherever a `@Composable () -> Unit`
 * is expected. The wrapper's invoke forwards its fields unchanged, and in order, to
 * songItemContent. The row reports taps to the caller: a tap on the row calls onClick, and each
 * icon button passes the song to its own callback.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinenia.app.data.MusicSong
import com.prinenia.app.data.PlayerStyle

// Composes a song item from the captured arguments.
class SongItemContentLambda(
   val song: MusicSong,
   val index: Int,
   val selected: Boolean,
   val progress: Float,
   val count: Int,
   val loading: Boolean,
   val expanded: Boolean,
   val style: PlayerStyle,
   val onClick: () -> Any?,
   val onLeft: (Any?) -> Any?,
   val onRight: (Any?) -> Any?,
   val onMore: (Any?) -> Any?,
   val columns: Int,
   val rows: Int
) : @Composable () -> Unit {
    /**
     * The Int and callback arguments share types, so getting their order wrong would still
     * compile.
     */
    @Composable
    override fun invoke() { songItemContent(song, index, selected, progress, count, loading, expanded, style, onClick, onLeft, onRight, onMore, columns, rows) }
}

/**
 * One song of the player's list: position, cover in the player style, title and artist, the
 * progress while selected, and previous / next / more actions. columns share the row's width and
 * rows cap the title's lines.
 */
@Composable
fun songItemContent(song: MusicSong, index: Int, selected: Boolean, progress: Float, count: Int, loading: Boolean, expanded: Boolean, style: PlayerStyle, onClick: () -> Any?, onLeft: (Any?) -> Any?, onRight: (Any?) -> Any?, onMore: (Any?) -> Any?, columns: Int, rows: Int) {
    // A columns value of 3 gives a width fraction of 1/3. A value of 0 or below is coerced to 1,
    // so the row takes full width instead of dividing by zero. Because padding comes after
    // clickable, the padded edge is tappable as well.
    Row(Modifier.fillMaxWidth(1f / columns.coerceAtLeast(1)).clickable { onClick() }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The index is zero-based: index 0 with count 12 shows "1/12". The fixed 40dp width keeps
        // covers aligned from row to row.
        Text("${index + 1}/$count", color = inkMuted, fontSize = 11.sp, modifier = Modifier.width(40.dp))
        // The cover is 56dp for the Full style and 44dp for every other style.
        MusicCover(song.cover, if (style == PlayerStyle.Full) 56.dp else 44.dp)
        Spacer(Modifier.width(10.dp))
        // The weight makes the text column take the space left after the fixed-size items, so long
        // text is ellipsized instead of pushing the buttons off the row.
        Column(Modifier.weight(1f)) {
            // A rows value of 0 or below still allows one line.
            Text(song.name, color = if (selected) musicBlue else musicTitle, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = rows.coerceAtLeast(1), overflow = TextOverflow.Ellipsis)
            // When expanded, the album is appended after the artist, separated by a middle dot.
            Text(if (expanded) "${song.artist} · ${song.album}" else song.artist, color = inkMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The progress lambda is read when the indicator draws, so it shows the value captured
            // for this composition.
            if (selected) LinearProgressIndicator(progress = { progress }, Modifier.fillMaxWidth().padding(top = 4.dp), color = musicBlue)
        }
        // The spinner depends only on loading, not on selected, so a row can be loading without
        // showing the progress bar.
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = musicBlue, strokeWidth = 2.dp)
        // Each action button passes this song to its callback and ignores the return value.
        IconButton(onClick = { onLeft(song) }) { Icon(Icons.Filled.SkipPrevious, contentDescription = "上一首", tint = inkMuted) }
        IconButton(onClick = { onRight(song) }) { Icon(Icons.Filled.SkipNext, contentDescription = "下一首", tint = inkMuted) }
        IconButton(onClick = { onMore(song) }) { Icon(Icons.Filled.MoreVert, contentDescription = "更多", tint = inkMuted) }
    }
}
