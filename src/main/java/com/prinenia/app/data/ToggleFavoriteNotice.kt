/*
 * Syncs a favorite change to the song's platform and sets a notice telling whether the cloud sync
 * succeeded or failed.
 */
package com.prinenia.app.data

suspend fun toggleFavoriteNotice(song: MusicSong, liked: Boolean) {
        val synced = syncFavoriteOrFalse(song, liked)
        MusicRepo.favoriteSyncNotice = when {
            synced && liked -> "已同步到${song.platform.label}「我喜欢的音乐」"
            synced && !liked -> "已从${song.platform.label}取消收藏"
            liked -> "已收藏到本机；云端同步失败，请检查登录状态"
            else -> "已取消本机收藏；云端同步失败"
        }
    }
