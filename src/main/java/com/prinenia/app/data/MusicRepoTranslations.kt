/*
 * Translates each distinct non-blank lyric line, first reusing cached translations and then
 * requesting the rest in parallel batches of eight on the IO dispatcher. Results are merged into
 * MusicRepo's shared translation map and cache, and both loading flags are cleared once every
 * batch has run.
 */
package com.prinenia.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.translateAllLines(lines: List<MusicLyricLine>) {
    val source = lines.mapNotNull { line ->
        line.text.trim().takeIf { it.isNotBlank() }
    }.distinct()
    // Cached texts are copied into translations only when the stored value differs, so an
    // unchanged map is not reassigned.
    val uncached = source.filter { text ->
        val cached = MusicRepo.translationCache[text]
        if (cached != null) {
            if (MusicRepo.translations[text] != cached) {
                MusicRepo.translations = MusicRepo.translations + (text to cached)
            }
            false
        } else {
            true
        }
    }
    for (batch in uncached.chunked(8)) {
        if (!isActive) return
        val results = batch.map { text ->
            async(Dispatchers.IO) { text to MusicRepo.requestTranslation(text) }
        }.awaitAll()
        val newMap = results.mapNotNull { (orig, trans) ->
            val cleaned = trans.trim()
            // A translation that is blank, or that equals the original after trimming, is dropped
            // and is not cached, so it will be requested again next time.
            if (trans.isNotBlank() && cleaned != orig.trim()) {
                MusicRepo.translationCache[orig] = trans
                orig to trans
            } else {
                null
            }
        }.toMap(HashMap())
        if (newMap.isNotEmpty()) {
            MusicRepo.translations = MusicRepo.translations + newMap
            MusicRepo.currentTranslation = newMap.values.first()
            MusicRepo.translationFor = newMap.keys.first()
        }
    }
    MusicRepo.translationsLoading = false
    MusicRepo.translationLoading = false
}
