/*
 * Renders one lyric line inside a lazy list, styled by how far its index is from the currently
 * playing index. The distance sets the blur, opacity, size, weight and glow, so the active line
 * stands out and neighbours fade gradually. Tapping a line calls the handler from
 * MusicLyricLineClick. When translations are shown, a translation text appears under the line,
 * looked up from MusicRepo. The current line instead shows a loading row if translations are still
 * being fetched.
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prinenia.app.data.MusicLyricLine
import com.prinenia.app.data.MusicRepo

import kotlin.math.abs

@Composable
fun LazyItemScope.MusicLyricLineItem(
    items: List<MusicLyricLine>,
    index: Int,
    currentIndex: Int,
    showTranslation: Boolean
) {
    // index must be a valid position in items, or this throws.
    val line = items[index]
    val selected = currentIndex == index
    // Absolute distance, so lines above and below the current one are styled the same way.
    val distance = abs(index - currentIndex)
    // Lines further away from the current one are blurred and dimmed more
    val blurAmount = if (distance <= 1) {
        // The current line and its immediate neighbours stay sharp.
        0.dp
    } else {
        ((distance - 1).toFloat() * 0.8f).coerceAtMost(4.0f).dp
    }
    // Opacity steps down with distance and bottoms out at 0.22 from distance 4 onward.
    val alpha = if (selected) {
        0.95f
    } else if (distance == 1) {
        0.58f
    } else if (distance == 2) {
        0.42f
    } else if (distance == 3) {
        0.3f
    } else {
        0.22f
    }
    // Keyed on the line so the click lambda is rebuilt only when this item shows a different line,
    // not on every recomposition.
    val onClick = remember(line) { MusicLyricLineClick(line) }
    val modifier = Modifier
        .fillMaxWidth()
        .clickable(onClick = onClick)
        .padding(vertical = if (selected) 6.dp else 2.dp)
        .then(
            if (blurAmount > 0.dp) {
                // Unbounded edges let the blur spread past the item's bounds instead of being
                // clipped at them.
                Modifier.blur(blurAmount, BlurredEdgeTreatment.Unbounded)
            } else {
                Modifier
            }
        )
    Column(modifier = modifier) {
        val fontSize = if (selected) 28.sp else 18.sp
        val weight = if (selected) FontWeight.Bold else FontWeight.Normal
        val textColor = Color.White.copy(alpha = alpha)
        val lineHeight = if (selected) 36.sp else 26.sp
        // A zero-offset white shadow produces an even glow around the active line; other lines use
        // the default style with no shadow.
        val style = if (selected) {
            TextStyle(
                shadow = Shadow(
                    color = Color.White.copy(alpha = 0.42f),
                    offset = Offset(0.0f, 0.0f),
                    blurRadius = 18.0f
                )
            )
        } else {
            TextStyle.Default
        }
        Text(
            text = line.text,
            modifier = Modifier.padding(vertical = 3.dp),
            color = textColor,
            fontSize = fontSize,
            fontWeight = weight,
            lineHeight = lineHeight,
            style = style
        )
        if (showTranslation) {
            // Looked up by the exact line text, so repeated lyric lines share one translation and
            // a line with no entry gets null.
            val translation = MusicRepo.translations[line.text]
            if (translation != null) {
                Text(
                    text = translation,
                    modifier = Modifier.padding(top = 2.dp),
                    color = Color.White.copy(alpha = if (selected) 0.72f else 0.3f),
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            } else if (selected && MusicRepo.translationsLoading) {
                // Shown only on the current line and only while MusicRepo reports translations
                // loading, so the other lines stay empty meanwhile.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(11.dp),
                        color = Color.White.copy(alpha = 0.6f),
                        strokeWidth = 1.5.dp
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = "翻译整首歌词中…",
                        color = Color.White.copy(alpha = 0.5f),
                        fontSize = 11.sp
                    )
                }
            }
        }
    }
}
