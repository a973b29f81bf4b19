/*
 * Holds a search action's inputs and, when invoked with no arguments, forwards them unchanged to
 * searchFromSheet. Text and platform are fixed per instance, while the MutableState holders stay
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
class MusicSheetSearchAction(
    val text: String,
    val scope: CoroutineScope,
    val searched: MutableState<Boolean>,
    val menuSong: MutableState<MusicSong?>,
    val loading: MutableState<Boolean>,
    val results: MutableState<List<MusicSong>>,
    val platform: MusicPlatform,
    val message: MutableState<String>,
    val showQueue: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        searchFromSheet(text, scope, searched, menuSong, loading, results, platform, message, showQueue)
    }
}

/**
 * Searches text from a sheet of the search screen: closes the song menu and the queue, then shows
 * the song results for text on the platform, or the error in message.
 */
fun searchFromSheet(text: String, scope: CoroutineScope, searched: MutableState<Boolean>, menuSong: MutableState<MusicSong?>, loading: MutableState<Boolean>, results: MutableState<List<MusicSong>>, platform: MusicPlatform, message: MutableState<String>, showQueue: MutableState<Boolean>) {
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
