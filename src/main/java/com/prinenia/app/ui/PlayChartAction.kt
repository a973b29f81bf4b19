/*
 * Captures a chart, a coroutine scope and a message state, and when invoked hands all three to
 * playChart, which decides what playback does.
 */
package com.prinenia.app.ui

import androidx.compose.runtime.MutableState

import com.prinenia.app.data.MusicChart

import kotlinx.coroutines.CoroutineScope

/**
 * Starts playback of the given chart.
 */
internal class PlayChartAction(
    private val chart: MusicChart,
    private val scope: CoroutineScope,
    private val messageState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        playChart(scope, messageState, chart)
    }
}
