/*
 * Downloads a song's playable URL to a .mp3 under music_downloads, then caches its cover, writes a
 * .muse.json sidecar beside it and calls refreshOffline. Results, including failures, come back as
 * message strings.
 */
package com.prinenia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 下载一首歌到应用外部文件目录的 music_downloads 下，按 [MusicRepo.Playable.url] 原样下载；
 *  只拿到试听地址时结果里会注明是试听片段。同时缓存封面并写出 .muse.json 元数据。 */
suspend fun downloadSong(song: MusicSong): String = withContext(Dispatchers.IO) {
    val dir = java.io.File(MusicRepo.appContext?.getExternalFilesDir(null), "music_downloads").apply { mkdirs() }
    // A blank artist gets a placeholder; filename-unsafe characters become _, so "A/B - C" yields
    // "A_B - C", and the name is cut to 80 characters.
    val name = "${song.artist.ifBlank { "未知歌手" }} - ${song.name}".replace(Regex("""[\\/:*?"<>|]"""), "_").take(80)
    val target = java.io.File(dir, "$name.mp3")
    // With no playable source, playerError is returned unless it is blank.
    val playable = MusicRepo.resolvePlayable(song) ?: return@withContext MusicRepo.playerError.ifBlank { "没有拿到下载地址" }
    // Any exception in the download, cover or sidecar steps turns into the failure message.
    runCatching {
        // 直连音源地址下载，带上对应平台的 Referer。
        val conn = (java.net.URL(playable.url).openConnection() as java.net.HttpURLConnection).apply {
            requestMethod = "GET"; connectTimeout = 15000; readTimeout = 30000
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36")
            setRequestProperty("Referer", if (song.platform == MusicPlatform.NETEASE) "https://music.163.com/" else "https://y.qq.com/")
        }
        conn.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
        conn.disconnect()
        val persistedCover = MusicRepo.cacheOfflineCover(song.cover, target)
        val sidecar = song.toJson()
        sidecar.put("lp", target.absolutePath)
        // The c field is only overwritten when cacheOfflineCover returns a file.
        persistedCover?.let { sidecar.put("c", it.toURI().toString()) }
        java.io.File("${target.absolutePath}.muse.json").writeText(sidecar.toString())
        MusicRepo.refreshOffline()
        "已下载到 ${target.absolutePath}${if (playable.trialMs > 0) "（会员试听片段）" else ""}"
    }.getOrElse { "下载失败：${it.message ?: "网络异常"}" }
}
