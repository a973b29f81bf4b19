/*
 * Draws the chart card for one index in a lazy list and connects its two actions to state owned by
 * the caller. Tapping the card stores the chart in openChart. The play button passes the chart,
 * scope and message state to playChart.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.prinenia.app.data.MusicChart
import kotlinx.coroutines.CoroutineScope

internal class MusicChartsScreenItem(
  private val items: List<MusicChart>,
  private val scope: CoroutineScope,
  private val openChart: MutableState<MusicChart?>,
  private val message: MutableState<String?>
) {

  @Composable
  fun LazyItemScope.Content(index: Int) {

    val item = items[index]

    MusicChartSquareCard(
      chart = item,
      cardWidth = 122.dp,
      compact = false,
      onClick = { openChart.value = item },
      onPlay = { playChart(scope, message, item) }
    )

  }

}
