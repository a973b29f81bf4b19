package com.prinenia.app.data

import kotlinx.coroutines.CancellationException

/**
 * Any exception from either platform's sync is reported as false; a cancellation is passed on.
 */
suspend fun syncFavoriteOrFalse(song: MusicSong, liked: Boolean): Boolean = runCatching {
        when (song.platform) {
            MusicPlatform.NETEASE -> MusicRepo.syncNeteaseFavorite(song, liked)
            MusicPlatform.QQ -> MusicRepo.syncQQFavorite(song, liked)
        }
    }.onFailure { if (it is CancellationException) throw it }.getOrDefault(false)
