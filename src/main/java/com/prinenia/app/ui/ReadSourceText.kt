/*
 * Reads all the text behind a content URI, and returns an empty string when no stream opens or
 * anything throws.
 */
package com.prinenia.app.ui

import android.content.Context
import android.net.Uri

fun readSourceText(context: Context, uri: Uri): String =
    runCatching {
        context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }.orEmpty()
    }.getOrDefault("")
