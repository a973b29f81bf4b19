/*
 * Finds a playable stream for one song by trying a ten-minute cache, then the song's own source,
 * then up to four same-platform and four other-platform search matches. Results are cached under
 * the original song's id, and failure sets MusicRepo.playerError and returns null.
 */
package com.prinenia.app.data

import kotlinx.coroutines.CoroutineScope

/** Resolve a playable stream for [song]: cache first, then direct, then a search on the same and the other platform. */
internal class ResolvePlayable(private val song: MusicSong) {
    suspend operator fun CoroutineScope.invoke(): MusicRepo.Playable? {
            MusicRepo.playableCache[song.id]?.let { cached ->
                if (System.currentTimeMillis() - cached.at < 10 * 60_000L) return cached.value
            }
            MusicRepo.directPlayable(song)?.let { playable ->
                MusicRepo.playableCache[song.id] = MusicRepo.CachedPlayable(playable, System.currentTimeMillis())
                return playable
            }
            // VIP-only songs without membership on their platform stop here with an error and skip
            // the search fallback.
            if (song.vipOnly && !MusicRepo.isVip(song.platform)) {
                MusicRepo.playerError = "这首歌需要会员，当前音源未提供可播放的试听片段"
                return null
            }
            val query = listOf(song.name, song.artist).filter { it.isNotBlank() }.joinToString(" ")
            val candidates = mutableListOf<MusicSong>()
            // Same-platform matches exclude the song itself, and a failed search is swallowed so
            // the other platform is still tried.
            runCatching { candidates.addAll(MusicRepo.search(song.platform, query).filter { it.id != song.id }.take(4)) }
            val other = if (song.platform == MusicPlatform.QQ) MusicPlatform.NETEASE else MusicPlatform.QQ
            // QQ is searched only when logged in, while NetEase is always searched for QQ songs.
            if (other != MusicPlatform.QQ || MusicRepo.isLoggedIn(MusicPlatform.QQ)) {
                runCatching { candidates.addAll(MusicRepo.search(other, query).take(4)) }
            }
            for (candidate in candidates) {
                MusicRepo.directPlayable(candidate)?.let {
                    val playable = MusicRepo.applyVipTrial(song, MusicRepo.Playable(it.url, candidate, it.trialMs))
                    MusicRepo.playableCache[song.id] = MusicRepo.CachedPlayable(playable, System.currentTimeMillis())
                    return playable
                }
            }
            // An error that was already set elsewhere is kept rather than overwritten.
            if (MusicRepo.playerError.isBlank()) {
                MusicRepo.playerError = when {
                    song.platform == MusicPlatform.QQ && !MusicRepo.isLoggedIn(MusicPlatform.QQ) ->
                        "QQ 音乐播放需要先登录；网易云也没有找到可播放版本。可以先去「音乐账号」登录 QQ 音乐。"
                    song.platform == MusicPlatform.NETEASE -> "网易云和 QQ 音乐都没有可播放版本，可能是版权或会员限制"
                    else -> "QQ 音乐没有拿到播放地址，可能需要会员，或登录态已失效"
                }
            }
            return null
    }
}
