/*
 * Pairs the original text with its translation fetched from MusicRepo.
 */
package com.prinenia.app.data

suspend fun translateLine(text: String): Pair<String, String> { return text to MusicRepo.fetchTranslation(text) }
