/*
 * Draws one row of a music-source list. On the left are the source's name, a metadata line and its
 * size, and on the right is a pill-shaped import button. The caller owns the busy flag and the
 * import callback, and the row shows busy only on the button. The divider is emitted after the Row
 * as a sibling, so rows belong in a vertical container.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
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

import com.prinenia.app.data.MusicSourceEntry

/**
 * busy is true while this row's source is being downloaded, which disables its button.
 */
@Composable
internal fun SourceEntryRow(entry: MusicSourceEntry, busy: Boolean, onImport: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the text column whatever width is left after the 8dp spacer and the
        // fixed 66dp button, so long text shrinks instead of pushing the button out.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // The name is kept to one line and cut with an ellipsis, which keeps every row the
            // same height.
            Text(text = entry.name, color = SourceInk, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            // Category, version and time are joined with middle dots into one ellipsized line.
            Text(text = "${entry.category} · ${entry.version} · ${entry.time}", color = SourceMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The size is divided by 1024 for display, so a size of 2048 shows as "2 KB".
            Text(text = "${entry.size / 1024} KB", color = SourceMuted, fontSize = 10.sp)
        }
        Spacer(Modifier.width(8.dp))
        // RoundedCornerShape(50) means 50 percent corners, which makes a pill. The clip comes
        // before the background and clickable so that both the fill and the ripple stay inside it.
        Box(
            modifier = Modifier
                .width(66.dp)
                .height(38.dp)
                .clip(RoundedCornerShape(50))
                .background(if (busy) SourceSoft else Color.White)
                // Not clickable while this source is being imported
                .clickable(enabled = !busy, onClick = onImport),
            contentAlignment = Alignment.Center,
        ) {
            // Only the busy row shows the busy label.
            Text(if (busy) "下载中" else "导入", color = SourceBlue, fontSize = 12.sp)
        }
    }
    // The divider is drawn below every row, the last one included.
    HorizontalDivider(thickness = 0.7.dp, color = Color(0xFFE6E8EF))
}
