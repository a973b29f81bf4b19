package com.prinenia.app.ui

import androidx.compose.runtime.MutableState
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicUserPlaylist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Binds one playlist to the shared scope and message state, so a tap calls playPlaylist.
 */
internal class MusicSearchPlaylistAction(
    private val playlist: MusicUserPlaylist,
    private val scope: CoroutineScope,
    private val message: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        playPlaylist(scope, message, playlist)
    }
}

/** 播放整个歌单：载入歌曲后替换队列，从第一首播放；出错文字写入 message。 */
fun playPlaylist(scope: CoroutineScope, message: MutableState<String>, playlist: MusicUserPlaylist) {
    scope.launch {
        val songs = MusicRepo.loadUserPlaylist(playlist).getOrElse { message.value = it.message.orEmpty(); return@launch }
        if (songs.isEmpty()) { message.value = "这个歌单暂时没有歌曲"; return@launch }
        message.value = MusicRepo.replaceQueueAndPlay(songs, 0) ?: ""
    }
}
