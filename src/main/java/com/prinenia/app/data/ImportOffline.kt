/*
 * Each outcome, success or failure, comes back as a user-facing message string instead of an
 * exception.
 */
package com.prinenia.app.data

import android.net.Uri
import java.io.File

// 把 uri 指向的音频复制进离线目录
// 复制成功后再写一个同名 .muse.json,记录歌曲信息
internal suspend fun importOffline(uri: Uri): String {
    val app = MusicRepo.appContext ?: return "应用上下文未初始化"
    val dir = MusicRepo.offlineDir() ?: return "无法创建本地目录"
    val raw = MusicRepo.queryDisplayName(app, uri)?.takeIf { it.isNotBlank() }
        ?: "导入音频_${System.currentTimeMillis()}.mp3"
    // A name without a dot gets mp3, e.g. "song" gives "mp3" and "a.FLAC" gives "flac".
    val ext = raw.substringAfterLast('.', "mp3").lowercase()
    if (ext !in setOf("mp3", "flac", "m4a", "wav", "ogg", "aac", "opus")) {
        return "不支持的文件类型：$ext"
    }
    // Characters not allowed in file names become underscores and the stem is capped at 90 chars;
    // an existing file with the same name is overwritten.
    val stem = raw.substringBeforeLast('.')
        .replace(Regex("""[\\/:*?"<>|]"""), "_")
        .take(90)
    val dest = File(dir, "$stem.$ext")
    return try {
        (app.contentResolver.openInputStream(uri) ?: error("无法读取文件"))
            .use { input -> dest.outputStream().use { out -> input.copyTo(out) } }
        val song = MusicRepo.buildLocalSong(dest)
        // 记录文件的绝对路径
        val reg = song.toJson().put("lp", dest.absolutePath)
        File(dest.absolutePath + ".muse.json").writeText(reg.toString())
        MusicRepo.refreshOffline()
        "已导入「${song.name}」"
    } catch (e: Throwable) {
        // Deletes the partial or copied audio, so a failed import leaves no audio behind.
        runCatching { dest.delete() }
        "导入失败：${e.message ?: "无法读取文件"}"
    }
}
