/*
 * When invoked, stores the captured chart in openChartState; repeated calls assign the same chart
 * again.
 */
package com.prinenia.app.ui

import androidx.compose.runtime.MutableState

import com.prinenia.app.data.MusicChart

/**
 * Opens the given chart.
 */
internal class OpenChartAction(
    private val chart: MusicChart,
    private val openChartState: MutableState<MusicChart?>
) : () -> Unit {
    override fun invoke() {
        openChartState.value = chart
    }
}
