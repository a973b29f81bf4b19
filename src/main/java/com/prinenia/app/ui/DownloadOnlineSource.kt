/*
 * Downloads an online source's code through MusicRepo and imports it, holding the entry URL in
 * importing while busy and putting the outcome text in message before importing is reset to empty.
 */
package com.prinenia.app.ui

import androidx.compose.runtime.MutableState
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSourceEntry
import com.prinenia.app.data.fetchSourceCode

suspend fun downloadOnlineSource(
    entry: MusicSourceEntry,
    importing: MutableState<String>,
    message: MutableState<String>,
) {
    importing.value = entry.url
    message.value = ""
    val code = MusicRepo.fetchSourceCode(entry)
    // Null, empty or whitespace-only code counts as a failed download, so nothing is added.
    if (code.isNullOrBlank()) {
        message.value = "「${entry.name}」下载失败"
    } else {
        MusicRepo.addMusicSource(entry.name, code, true)
        message.value = "已导入「${entry.name}」"
    }
    importing.value = ""
}
