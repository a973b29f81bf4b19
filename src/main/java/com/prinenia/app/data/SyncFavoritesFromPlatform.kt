/*
 * Imports a logged-in platform's favorites into the local list and returns a status message.
 */
package com.prinenia.app.data

fun syncFavoritesFromPlatform(platform: MusicPlatform): String {
        if (!MusicRepo.isLoggedIn(platform)) return "请先登录${platform.label}"
        val synced = when (platform) {
            MusicPlatform.NETEASE -> MusicRepo.syncNetease()
            MusicPlatform.QQ -> MusicRepo.syncQQ()
        }
        if (synced.isEmpty()) return "没有读到收藏，可能是登录态失效或收藏为空"
        // Local entries come first, so duplicates by key keep the local copy; at most 300 are
        // kept.
        val merged = (MusicRepo.favorites + synced).distinctBy { MusicRepo.favoriteKey(it) }.take(300)
        MusicRepo.favorites = merged
        MusicRepo.persistSongs("favorites", MusicRepo.favorites)
        return "已导入 ${synced.size} 首，本机收藏共 ${merged.size} 首"
    }
