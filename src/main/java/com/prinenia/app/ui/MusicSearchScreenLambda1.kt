/*
 * Holds a search action's inputs and, when invoked with no arguments, forwards them unchanged to
 * musicSearchLambda. Text and platform are fixed per instance, while the MutableState holders stay
 * shared with their owner.
 */
package com.prinenia.app.ui

import androidx.compose.runtime.MutableState
import com.prinenia.app.data.MusicPlatform
import com.prinenia.app.data.MusicSong
import com.prinenia.app.data.MusicRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 音乐搜索界面的 Function0 回调
class MusicSearchScreenLambda1(
    val text: String,
    val scope: CoroutineScope,
    val stateA: MutableState<Boolean>,
    val stateB: MutableState<MusicSong?>,
    val stateC: MutableState<Boolean>,
    val stateD: MutableState<List<MusicSong>>,
    val platform: MusicPlatform,
    val stateE: MutableState<String>,
    val stateF: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        musicSearchLambda(text, scope, stateA, stateB, stateC, stateD, platform, stateE, stateF)
    }
}

/**
 * Searches text from a sheet of the search screen: closes the song menu and the queue, then shows
 * the song results for text on the platform, or the error in message.
 */
fun musicSearchLambda(text: String, scope: CoroutineScope, searched: MutableState<Boolean>, menuSong: MutableState<MusicSong?>, loading: MutableState<Boolean>, results: MutableState<List<MusicSong>>, platform: MusicPlatform, message: MutableState<String>, showQueue: MutableState<Boolean>) {
    menuSong.value = null
    showQueue.value = false
    searched.value = true
    loading.value = true
    scope.launch {
        runCatching { MusicRepo.search(platform, text) }
            .onSuccess { results.value = it; message.value = "" }.onFailure { message.value = it.message.orEmpty() }
        loading.value = false
    }
}
