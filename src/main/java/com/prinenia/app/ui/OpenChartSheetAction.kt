/*
 * Click handler object that, when invoked, writes its fixed chart into chartSheet, replacing any
 * previous value.
 */
package com.prinenia.app.ui

import androidx.compose.runtime.MutableState
import com.prinenia.app.data.MusicChart

internal class OpenChartSheetAction(
    private val chart: MusicChart,
    private val chartSheet: MutableState<MusicChart?>
) : () -> Unit {
    override fun invoke() {
        chartSheet.value = chart
    }
}
