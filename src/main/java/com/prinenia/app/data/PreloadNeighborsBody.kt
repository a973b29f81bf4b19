/*
 * Resolves the next and previous songs one after another, skipping cached ones and ignoring
 * failures.
 */
package com.prinenia.app.data

suspend fun preloadNeighborsBody(next: MusicSong?, prev: MusicSong?) {
    // 串行预解析未缓存的上下首
    listOfNotNull(next, prev).distinctBy { it.id }.forEach { s ->
        if (MusicRepo.playableCache[s.id] == null) {
            runCatching { MusicRepo.resolvePlayable(s) }
        }
    }
}
