/*
 * Recognizes one picked audio file: run() sends the file, its MIME type and the effective token to
 * MusicRecognitionRepo, then publishes the result, clears the recognizing flag, refreshes matches
 * and deletes the file.
 */
package com.prinenia.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.prinenia.app.data.MusicRecognitionRepo
import com.prinenia.app.data.MusicRecognitionResult
import com.prinenia.app.data.MusicSong

import java.io.File

import kotlinx.coroutines.CoroutineScope

class LocalPickRecognition(
    private val file: File,
    private val context: Context,
    private val uri: Uri,
    private val outcome: MutableState<MusicRecognitionResult?>,
    private val recognizing: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val matches: MutableState<List<MusicSong>>
) {
    suspend fun run() {
        // Falls back to "audio/mpeg" when the resolver reports no type for the uri.
        val mime = context.contentResolver.getType(uri) ?: "audio/mpeg"
        val token = MusicRecognitionRepo.effectiveToken(context)
        val r = MusicRecognitionRepo.recognize(file, mime, token)
        outcome.value = r
        recognizing.value = false
        updateMatches(scope, matches, r)
        // runCatching keeps a failed delete from throwing after the state is already updated.
        runCatching { file.delete() }
    }
}
