package com.prinenia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.prinenia.app.data.MusicChart
import kotlinx.coroutines.CoroutineScope

class ChartItemContent(
    private val items: List<MusicChart>,
    private val coroutineScope: CoroutineScope,
    private val chartSheet: androidx.compose.runtime.MutableState<MusicChart?>,
    private val message: androidx.compose.runtime.MutableState<String>
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val chart = items[index]
        // Every chart card gets the same fixed width of 152.dp.
        val chartWidth = 152.dp
        val onOpen = remember(chart) { OpenChartSheetAction(chart, chartSheet) }
        // Keyed on scope and chart because the action captures both; the message state is captured
        // from when it is first built.
        val onMessage = remember(coroutineScope, chart) { ShowChartMessageAction(coroutineScope, chart, message) }
        MusicChartSquareCard(chart, chartWidth, true, onOpen, onMessage)
    }
}
