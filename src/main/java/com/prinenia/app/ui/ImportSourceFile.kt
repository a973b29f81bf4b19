/*
 * Reads a picked file's text on the IO dispatcher and, if it is not blank, puts it in code,
 * switches tab to 1, and records a display name and a status message.
 */
package com.prinenia.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importSourceFromUri(
    uri: Uri,
    context: Context,
    code: MutableState<String>,
    tab: MutableIntState,
    fileName: MutableState<String>,
    message: MutableState<String>,
) {
    val text = withContext(Dispatchers.IO) { readSourceText(context, uri) }
    if (text.isBlank()) {
        message.value = "文件读取失败，请确认是文本 .js 文件"
        return
    }
    code.value = text
    tab.intValue = 1
    // Keeps only the part after the last slash of the last path segment, and a null or blank
    // result becomes the default name.
    fileName.value = uri.lastPathSegment?.substringAfterLast('/').orEmpty().ifBlank { "本地音源.js" }
    message.value = "已读取 ${fileName.value}"
}
