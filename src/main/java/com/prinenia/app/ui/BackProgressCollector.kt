/*
 * Collects back-gesture events and writes each event's progress into a caller-owned float state,
 * so Compose readers recompose as the gesture advances.
 */
package com.prinenia.app.ui

import androidx.activity.BackEventCompat
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.flow.FlowCollector

internal class BackProgressCollector(
    private val backProgress: MutableFloatState,
) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        backProgress.floatValue = value.progress
    }
}
