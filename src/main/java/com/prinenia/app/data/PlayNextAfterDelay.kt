/*
 * Waits 1.6 seconds, then advances MusicRepo to the next song.
 */
package com.prinenia.app.data

import kotlinx.coroutines.delay

suspend fun playNextAfterDelay() { delay(1600); MusicRepo.playNext() }
