/*
 * Draws the charts section header: a recommended-charts title, a horizontally scrolling row of up
 * to ten chart cards, then an official-charts title with a count of all charts. The chart list is
 * read from chartsState each time this composes, so changing that state redraws both the row and
 * the count. The scope, open and message states are not used here; they are only passed through to
 * each card.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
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

import com.prinenia.app.data.MusicChart

import kotlinx.coroutines.CoroutineScope

/**
 * Must be called inside a lazy list item, since it extends LazyItemScope.
 */
@Composable
internal fun LazyItemScope.MusicChartsHeaderItem(
    chartsState: MutableState<List<MusicChart>>,
    scope: CoroutineScope,
    openChartState: MutableState<MusicChart?>,
    messageState: MutableState<String?>
) {
    Spacer(Modifier.height(14.dp))
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "榜单推荐",
            color = musicTitle,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold
        )
    }
    Spacer(Modifier.height(10.dp))
    LazyRow(
        contentPadding = PaddingValues(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Horizontal row of the first ten charts
        val recCharts = chartsState.value.take(10)
        // Each card is keyed by its chart ID with a rec_ prefix, so a card keeps its state when
        // charts shift position; the ten IDs must be distinct, as lazy layouts require unique
        // keys. All cards share a null content type. With fewer than ten charts, take gives that
        // many cards, and an empty list gives an empty row.
        items(
            recCharts.size,
            LazyItemKey({ "rec_" + it.chartId }, recCharts),
            LazyItemContentType(NullContentType, recCharts)
        ) { index ->
            RecommendItemContent(recCharts[index], scope, openChartState, messageState)
        }
    }
    Spacer(Modifier.height(22.dp))
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A small red circle badge with a hollow-circle glyph sits before the title.
        Box(
            Modifier
                .size(16.dp)
                .clip(CircleShape)
                .background(Color(0xFFE0483C)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "○",
                color = Color.White,
                fontSize = 8.sp
            )
        }
        Spacer(Modifier.width(6.dp))
        Text(
            "官方榜",
            color = musicTitle,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold
        )
        // The weighted spacer takes the leftover width, pushing the count to the right edge.
        Spacer(Modifier.weight(1f))
        // Counts every chart, not only the ten shown above; with 25 charts this reads "25 个" while
        // the row holds ten.
        Text(
            "${chartsState.value.size} 个",
            color = inkMuted,
            fontSize = 11.sp
        )
    }
    Spacer(Modifier.height(10.dp))
}
