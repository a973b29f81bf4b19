/*
 * Loads a list of announcements from a source URL (a user-saved one, or the built-in default list)
 * and publishes it as Compose state. The list, the loading flag and the error text are kept on
 * this single object. When no source yields parseable content, it falls back to the last
 * successful result cached in SharedPreferences, then to a bundled asset, and sets a message
 * saying which fallback is showing. Parsing accepts several alternative field names, and the cache
 * is written with encode() in a shape that parse() reads back.
 */
package com.prinenia.app.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object AnnouncementRepo {
    private const val PREFS = "muse_announcements"
    private const val KEY_SOURCE = "source_url"
    private const val KEY_CACHE = "cache_json"

    private const val DEFAULT_SOURCE =
        "https://announcements.example/muse/announcements.json"

    private val DEFAULT_SOURCES = listOf(
        DEFAULT_SOURCE
    )

    /**
     * Backed by Compose state, so any composable that reads these recomposes when load() assigns
     * them; only this object can write them.
     */
    var announcements by mutableStateOf<List<Announcement>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf("")
        private set

    /**
     * Returns an empty string when nothing has been saved, which load() treats as "use the default
     * sources".
     */
    fun sourceUrl(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_SOURCE, "")
            .orEmpty()
            .trim()

    /**
     * Dropping the cache here keeps a failed fetch from the new source from showing announcements
     * cached from the old one.
     */
    fun saveSourceUrl(context: Context, url: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SOURCE, url.trim())
            .remove(KEY_CACHE)
            .apply()
    }

    suspend fun load(context: Context, force: Boolean = false): List<Announcement> {
        // A call made while another load is running returns the current list without fetching.
        if (loading) return announcements
        loading = true
        error = ""

        val custom = sourceUrl(context)
        // A saved URL replaces the default list entirely rather than being tried first.
        val sources = if (custom.isNotBlank()) listOf(custom) else DEFAULT_SOURCES
        // First source that returns parseable content wins; otherwise the last failure message is kept.
        // A cancelled load clears the flag, so the next load fetches again.
        val outcome = try { withContext(Dispatchers.IO) {
            var message = ""
            for (source in sources) {
                try {
                    val raw = fetch(source)
                    if (raw.isBlank()) {
                        message = "公告源返回了空内容"
                        continue
                    }
                    return@withContext Pair(parse(raw), "")
                } catch (e: Exception) {
                    message = e.message ?: "公告源读取失败"
                }
            }
            // The explicit type lets the success branch and this failure branch share one
            // nullable-list pair type.
            Pair<List<Announcement>?, String>(null, message)
        } } catch (e: CancellationException) { loading = false; throw e }

        val remote = outcome.first
        remote?.let { fresh ->
            announcements = fresh
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_CACHE, encode(fresh))
                .apply()
            error = ""
            loading = false
            return fresh
        }

        val cachedJson = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_CACHE, "")
            .orEmpty()
        // A corrupt cache becomes null instead of throwing, so the bundled asset is tried next.
        val cached = if (cachedJson.isBlank()) null else runCatching { parse(cachedJson) }.getOrNull()

        val bundled = runCatching {
            context.assets.open("announcements.json").bufferedReader().use { parse(it.readText()) }
        }.getOrNull()

        // Priority is cache, then bundled asset, then an empty list; announcements is replaced
        // even when it ends up empty.
        val result = cached ?: bundled ?: emptyList()
        announcements = result

        // The share-page prefix check comes first, so its hint is shown even when a cache or
        // bundled list is available.
        error = when {
            custom.startsWith("https://share.weiyun.com") || custom.startsWith("https://www.weiyun.com") ->
                "微云分享页不是文件直链，App 读不到 JSON。请在设置里填微云文件的下载直链，或改用 Gitee / GitHub 的 raw 地址。"

            cached != null ->
                "网络公告更新失败（${outcome.second.ifBlank { "网络异常" }}），当前显示上次缓存。"

            result.isNotEmpty() ->
                "网络公告暂不可用（${outcome.second.ifBlank { "网络异常" }}），当前显示内置公告。"

            else ->
                "公告加载失败：${outcome.second.ifBlank { "请检查公告源地址或网络" }}"
        }
        loading = false
        return result
    }

    /**
     * Linear scan of the current sorted list; with duplicate ids the first one in sort order wins.
     */
    fun find(id: String): Announcement? = announcements.firstOrNull { it.id == id }

    /**
     * Redirects are followed, and the connect and read timeouts are 15 000 ms each; a non-2xx
     * status throws, for example "HTTP 404", and that text becomes load()'s failure message.
     */
    private fun fetch(source: String): String {
        val connection = (URL(source).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            instanceFollowRedirects = true
            connectTimeout = 15000
            readTimeout = 15000
            setRequestProperty("Accept", "application/json,text/plain,*/*")
            setRequestProperty("User-Agent", "MUSE/2.3.1")
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            val code = connection.responseCode
            if (code !in 200..299) throw IllegalStateException("HTTP " + code)
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on both success and exception, so the connection is released either way.
            connection.disconnect()
        }
    }

    private fun parse(raw: String): List<Announcement> {
        val trimmed = raw.trim()
        require(trimmed.isNotEmpty()) { "公告 JSON 为空" }
        // Accepts either a top-level array or an object that holds an "announcements" array;
        // anything else throws with a description from LenientJson.
        val array = LenientJson.arrayOrNull(trimmed)
            ?: LenientJson.objectOrNull(trimmed)?.optJSONArray("announcements")
            ?: throw IllegalArgumentException(LenientJson.describe(trimmed, "公告 JSON"))

        val out = mutableListOf<Announcement>()
        for (index in 0 until array.length()) {
            // Non-object elements and items with a blank title are skipped, but the index still
            // counts them, so a fallback id like "ann_2" means position 2 in the raw array.
            val item = array.optJSONObject(index) ?: continue
            val title = item.optString("title").trim()
            if (title.isBlank()) continue
            val content = item.optString("content").ifBlank { item.optString("body") }
            val date = item.optString("date").ifBlank { item.optString("published_at") }
            val cover = LenientJson.cleanUrl(
                item.optString("cover").ifBlank { item.optString("cover_url") }
            )
            val images = readImages(item)
            out.add(
                Announcement(
                    id = item.optString("id").ifBlank { "ann_" + index },
                    title = title,
                    date = date,
                    summary = item.optString("summary").ifBlank { content.take(90) },
                    content = content,
                    pinned = readPinned(item),
                    cover = cover,
                    images = images
                )
            )
        }
        // Pinned items come first, then date and id in descending order as plain strings, so id
        // "ann_2" sorts before "ann_10".
        return out
            .sortedWith(
                compareByDescending<Announcement> { it.pinned }
                    .thenByDescending { it.date }
                    .thenByDescending { it.id }
            )
    }

    /**
     * "pinned" takes precedence over "top", which takes precedence over "is_top": a present
     * "pinned" of "no" returns false even if "top" is true, and a JSON null maps to false through
     * the else branch.
     */
    private fun readPinned(item: JSONObject): Boolean {
        val pinned = item.opt("pinned")
        if (pinned != null) {
            return when (pinned) {
                is Boolean -> pinned
                is Number -> pinned.toInt() != 0
                is String -> pinned.trim().let { it.equals("true", true) || it == "1" || it == "置顶" }
                else -> false
            }
        }
        val top = item.opt("top")
        if (top != null) {
            return when (top) {
                is Boolean -> top
                is Number -> top.toInt() != 0
                is String -> top.trim().let { it.equals("true", true) || it == "1" }
                else -> false
            }
        }
        return item.optBoolean("is_top", false)
    }

    private fun readImages(item: JSONObject): List<String> {
        val out = mutableListOf<String>()
        val array = item.optJSONArray("images")
        if (array != null) {
            for (i in 0 until array.length()) {
                val url = LenientJson.cleanUrl(array.optString(i))
                if (url.isNotBlank()) out.add(url)
            }
        }
        // The single "image" or "img" field is only consulted when "images" gave no usable URL.
        if (out.isEmpty()) {
            val one = LenientJson.cleanUrl(item.optString("image").ifBlank { item.optString("img") })
            if (one.isNotBlank()) out.add(one)
        }
        // Removes repeated URLs and keeps the first occurrence in order.
        return out.distinct()
    }

    /**
     * Writes the object-wrapped form with the keys parse() reads, so the cache round-trips; the id
     * is stored, so fallback ids stay stable.
     */
    private fun encode(list: List<Announcement>): String {
        val array = JSONArray()
        list.forEach { item ->
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("title", item.title)
                    .put("date", item.date)
                    .put("summary", item.summary)
                    .put("content", item.content)
                    .put("pinned", item.pinned)
                    .put("cover", item.cover)
                    .put("images", JSONArray().apply { item.images.forEach { put(it) } })
            )
        }
        return JSONObject().put("announcements", array).toString()
    }
}
