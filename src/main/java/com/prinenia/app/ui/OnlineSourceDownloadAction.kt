/*
 * Wraps one entry's download as a no-argument function, so each call launches downloadOnlineSource
 * in the given scope and returns without waiting for it.
 */
package com.prinenia.app.ui

import androidx.compose.runtime.MutableState
import com.prinenia.app.data.MusicSourceEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ImportSourceAction(
    private val scope: CoroutineScope,
    private val entry: MusicSourceEntry,
    private val importing: MutableState<String>,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { downloadOnlineSource(entry, importing, message) }
    }
}
