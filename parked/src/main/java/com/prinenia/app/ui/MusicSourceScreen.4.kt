/*
 * Wraps single reads and writes of the screen's Compose state holders in small helpers, and passes
 * a document chosen in the picker to an import coroutine. Each setter only assigns the holder's
 * value, so any composable reading that holder is recomposed. The picker callback hands its name,
 * index, content and notification holders unchanged to importSourceFromUri.
 */
package com.prinenia.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.prinenia.app.data.MusicSourceEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The value is stored with no range check, so any Int, including a negative one, reaches readers
 * of this holder.
 */
private fun setScreenIndex(target: MutableIntState, value: Int) {
    target.value = value
}

private fun setScreenText(target: MutableState<String>, value: String) {
    target.value = value
}

private fun readImportIndex(source: MutableIntState): Int = source.value

private fun readImportText(source: MutableState<String>): String = source.value

private fun setScreenSelection(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setImportText(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setRowText(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setOnlineEntries(target: MutableState<List<MusicSourceEntry>>, value: List<MusicSourceEntry>) {
    target.value = value
}

private fun setOnlineText(target: MutableState<String>, value: String) {
    target.value = value
}

/**
 * Internal helpers like this one can be called from elsewhere in the module, while the private
 * ones are reachable only in this file.
 */
internal fun setOnlineField(target: MutableState<String>, value: String) {
    target.value = value
}

internal fun readImportNote(source: MutableState<String>): String = source.value

internal fun setImportNote(target: MutableState<String>, value: String) {
    target.value = value
}

internal fun setImportUri(target: MutableState<String>, value: String) {
    target.value = value
}

private fun readImportUri(source: MutableState<String>): String = source.value

internal fun setOnlineKeyword(target: MutableState<String>, value: String) {
    target.value = value
}

private fun readImportKind(source: MutableState<String>): String = source.value

internal fun setImportIndex(target: MutableIntState, value: Int) {
    target.value = value
}

internal fun setImportKind(target: MutableState<String>, value: String) {
    target.value = value
}

// Called by the document picker; a null uri means nothing was picked.
private fun importFromPicker(
    scope: CoroutineScope,
    context: Context,
    name: MutableState<String>,
    kind: MutableIntState,
    content: MutableState<String>,
    notification: MutableState<String>,
    uri: android.net.Uri?
) {
    // When the uri is null no coroutine starts, so every holder keeps its current value.
    if (uri != null) {
        // launch returns at once, so the callback does not block. The import runs later in the
        // given scope and is cancelled along with that scope.
        scope.launch { importSourceFromUri(uri, context, name, kind, content, notification) }
    }
}
