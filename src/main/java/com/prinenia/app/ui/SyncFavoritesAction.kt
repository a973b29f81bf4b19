/*
 * Runs a favorites sync for the platform, puts the returned message into syncMessage, then clears
 * the syncing flag.
 */
package com.prinenia.app.ui

import androidx.compose.runtime.MutableState

import com.prinenia.app.data.MusicPlatform
import com.prinenia.app.data.MusicRepo

suspend fun syncFavoritesAction(
    platform: MusicPlatform,
    syncMessage: MutableState<String>,
    syncing: MutableState<Boolean>
) {
    syncMessage.value = MusicRepo.syncFavorites(platform)
    syncing.value = false
}
