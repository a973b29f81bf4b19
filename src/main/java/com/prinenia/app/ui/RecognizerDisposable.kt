package com.prinenia.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

class RecognizerDisposable(
    private val checkJob: MutableState<Job?>,
    private val recorder: MutableState<*>
) : DisposableEffectResult {
    /**
     * A null job is skipped; the recorder is stopped either way.
     */
    override fun dispose() {
        checkJob.value?.cancel()
        stopRecorder(recorder)
    }
}
