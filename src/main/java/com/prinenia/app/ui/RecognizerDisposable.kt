/*
 * Cleanup for a DisposableEffect: on dispose it cancels any pending check job, then stops the
 * recorder held in state.
 */
package com.prinenia.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.prinenia.app.data.StreamingWavRecorder

import kotlinx.coroutines.Job

class RecognizerDisposable(
    private val checkJob: MutableState<Job?>,
    private val recorder: MutableState<StreamingWavRecorder?>
) : DisposableEffectResult {
    override fun dispose() {
        // A null job means nothing to cancel.
        checkJob.value?.cancel()
        stopRecorder(recorder)
    }
}
