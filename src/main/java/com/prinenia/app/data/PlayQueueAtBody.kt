/*
 * Plays a song and stores any failure message in playerError.
 */
package com.prinenia.app.data

suspend fun playQueueAtBody(song: MusicSong) {
    // 播放失败时返回错误信息，交给界面显示
    val error = MusicRepo.playSong(song)
    if (error != null) {
        MusicRepo.playerError = error
    }
}
