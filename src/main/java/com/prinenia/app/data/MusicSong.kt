/*
 * Holds one track's metadata and converts it to and from a compact JSONObject with short keys.
 * fromJson mirrors toJson key for key, falls back to QQ for an unknown platform name, and passes
 * the cover back through coverUrl.
 */
package com.prinenia.app.data

import org.json.JSONObject

data class MusicSong(
    val id: String,
    val platform: MusicPlatform,
    val name: String,
    val artist: String,
    val album: String = "",
    val cover: String = "",
    val durationMs: Int = 0,
    /** 播放用 ID */
    val playId: String = "",
    /** 需 VIP */
    val vipOnly: Boolean = false,
    /** 本地文件路径（本地歌曲时非空） */
    val localPath: String = "",
    /** 发行日期 */
    val releaseDate: String = "",
    /** 唱片公司 */
    val company: String = "",
    /** 专辑 ID */
    val albumId: String = "",
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("p", platform.name)
        put("n", name)
        put("a", artist)
        put("al", album)
        put("c", cover)
        put("d", durationMs)
        put("pid", playId)
        // The VIP flag is stored as 1 or 0, and fromJson treats only 1 as true.
        put("vip", if (vipOnly) 1 else 0)
        put("rd", releaseDate)
        put("cp", company)
        put("aid", albumId)
        // lp is written only for local songs, so fromJson reads it back as an empty string for all
        // other songs.
        if (localPath.isNotBlank()) put("lp", localPath)
    }

    companion object {
        /**
         * Missing keys fall back to the optString and optInt defaults, so a partial object still
         * yields a song.
         */
        fun fromJson(o: JSONObject) = MusicSong(
            id = o.optString("id"),
            platform = runCatching { MusicPlatform.valueOf(o.optString("p")) }.getOrDefault(MusicPlatform.QQ),
            name = o.optString("n"),
            artist = o.optString("a"),
            album = o.optString("al"),
            cover = coverUrl(o.optString("c")),
            durationMs = o.optInt("d"),
            playId = o.optString("pid"),
            vipOnly = o.optInt("vip", 0) == 1,
            localPath = o.optString("lp"),
            releaseDate = o.optString("rd"),
            company = o.optString("cp"),
            albumId = o.optString("aid"),
        )
    }
}
