package com.prinenia.app.data

/**
 * Any exception from either platform's sync is reported as false.
 */
suspend fun syncFavoriteOrFalse(song: MusicSong, liked: Boolean): Boolean = runCatching {
        when (song.platform) {
            MusicPlatform.NETEASE -> MusicRepo.syncNeteaseFavorite(song, liked)
            MusicPlatform.QQ -> MusicRepo.syncQQFavorite(song, liked)
        }
    }.getOrDefault(false)
