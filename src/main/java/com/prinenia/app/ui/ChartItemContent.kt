/*
 * Renders a music chart as a lazy-list item in two forms: a padded summary card from a
 * LazyItemScope extension, and a square card picked by index from a held list. Both remember their
 * click callbacks per chart, so recomposition reuses them; opening writes the chart into shared
 * state, and playing passes scope, chart and message state to ShufflePlayChartAction.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinenia.app.data.MusicChart
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.ChartItemContent(
    chart: MusicChart,
    coroutineScope: CoroutineScope,
    openChart: MutableState<MusicChart?>,
    message: MutableState<String?>,
) {
    Box(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 5.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Tapping open sets openChart to this chart, so whatever reads that state sees it change.
        ChartSummaryCard(
            chart = chart,
            onOpen = remember(chart) {
                { openChart.value = chart }
            },
            // Plays the chart from a coroutine on the given scope (or says it got no songs); once
            // that scope is cancelled, tapping does nothing.
            onPlay = remember(coroutineScope, chart) { ShufflePlayChartAction(coroutineScope, chart, message) },
        )
    }
}

class ChartItemContent(
    private val items: List<MusicChart>,
    private val coroutineScope: CoroutineScope,
    private val chartSheet: MutableState<MusicChart?>,
    private val message: MutableState<String>
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws IndexOutOfBoundsException.
        val chart = items[index]
        val chartWidth = 152.dp
        val onOpen = remember(chart) { OpenChartSheetAction(chart, chartSheet) }
        // Keyed on both scope and chart, so a new scope yields a new action.
        val onPlay = remember(coroutineScope, chart) { ShufflePlayChartAction(coroutineScope, chart, message) }
        MusicChartSquareCard(chart, chartWidth, true, onOpen, onPlay)
    }
}
