/*
 * Downloads one song, then clears the downloading flag, passes on the repository's message and
 * dismisses, in that order.
 */
package com.prinenia.app.ui

import androidx.compose.runtime.MutableState
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong

internal class SongDownloadAction(
    private val song:        MusicSong,
    private val onMessage:   (String) -> Unit,
    private val onDismiss:   () -> Unit,
    private val downloading: MutableState<Boolean>
) {
    /**
     * If the download throws, none of the three follow-up steps runs.
     */
    suspend operator fun invoke() {
        val msg = MusicRepo.downloadSong(song)
        downloading.value = false
        onMessage(msg)
        onDismiss()
    }
}
