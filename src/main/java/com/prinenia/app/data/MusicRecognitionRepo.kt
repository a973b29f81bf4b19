/*
 * Identifies a song by uploading an audio clip to the AudD endpoint as a hand-built multipart POST
 * and mapping its JSON reply to a MusicRecognitionResult. recognize reads a file's bytes on the IO
 * dispatcher and then hands them to recognizeBytes. Every failure, whether network, HTTP or
 * parsing, becomes an unsuccessful result with a message, so callers never see an exception. The
 * token lives in a private preferences file, and a blank saved token falls back to the build-time
 * token.
 */
package com.prinenia.app.data

import android.content.Context
import com.prinenia.app.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** 听歌识曲结果；失败时 error 是给界面的说明。 */
data class MusicRecognitionResult(
    val success: Boolean,
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val cover: String = "",
    val error: String = "",
)

/** AudD 识曲：把音频以 multipart 上传到 api.audd.io；Token 可自填，留空用内置的公共 Token。 */
object MusicRecognitionRepo {
    private const val API = "https://api.audd.io/"

    /**
     * Loads the whole file into memory before uploading it.
     */
    suspend fun recognize(file: File, mime: String, token: String): MusicRecognitionResult =
        recognizeBytes(withContext(Dispatchers.IO) { file.readBytes() }, file.name, mime, token)

    suspend fun recognizeBytes(bytes: ByteArray, fileName: String, mime: String, token: String): MusicRecognitionResult =
        withContext(Dispatchers.IO) {
            runCatching {
                // The boundary is taken from the current time, so each request gets a new one.
                val boundary = "muse${System.currentTimeMillis()}"
                val conn = (URL(API).openConnection() as HttpURLConnection).apply {
                    // The connect timeout is 15 s and the read timeout is 30 s.
                    requestMethod = "POST"; doOutput = true; connectTimeout = 15000; readTimeout = 30000
                    setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                }
                conn.outputStream.use { out ->
                    out.write("--$boundary\r\nContent-Disposition: form-data; name=\"api_token\"\r\n\r\n$token\r\n".toByteArray())
                    out.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\nContent-Type: $mime\r\n\r\n".toByteArray())
                    out.write(bytes)
                    // The closing boundary ends with "--", which marks the end of the multipart
                    // body.
                    out.write("\r\n--$boundary--\r\n".toByteArray())
                }
                // For status 400 and up, the error stream is read, so the service's error JSON
                // still gets parsed. A body that is not JSON throws and ends up in the
                // network-error branch.
                val json = JSONObject((if (conn.responseCode < 400) conn.inputStream else conn.errorStream).bufferedReader().use { it.readText() })
                val result = json.optJSONObject("result")
                when {
                    // Any status other than "success" yields the service's error_message, or a
                    // generic message when that is blank or missing.
                    json.optString("status") != "success" ->
                        MusicRecognitionResult(false, error = json.optJSONObject("error")?.optString("error_message").orEmpty().ifBlank { "识曲服务出错" })
                    // A successful call with no result object means the clip matched nothing.
                    result == null -> MusicRecognitionResult(false, error = "没有识别到歌曲")
                    else -> MusicRecognitionResult(true, result.optString("title"), result.optString("artist"), result.optString("album"))
                }
            }.getOrElse { MusicRecognitionResult(false, error = "网络异常：${it.message}") }
        }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("muse_recognition", Context.MODE_PRIVATE)

    fun savedToken(ctx: Context): String = prefs(ctx).getString("audd_token", "").orEmpty()

    /**
     * The token is trimmed before it is stored, so a token made only of whitespace counts as
     * blank.
     */
    fun saveToken(ctx: Context, token: String) = prefs(ctx).edit().putString("audd_token", token.trim()).apply()

    /**
     * The saved token wins, and the build-time token is used only when the saved one is blank.
     */
    fun effectiveToken(ctx: Context): String = savedToken(ctx).ifBlank { BuildConfig.AUDD_TOKEN }

    fun isUsingBuiltInToken(ctx: Context): Boolean = savedToken(ctx).isBlank()
}
