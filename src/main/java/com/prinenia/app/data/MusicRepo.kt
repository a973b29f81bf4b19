/*
 * Process-wide music state and logic. It holds Compose state for playback, the queue, lyrics,
 * accounts, favourites, offline files, script sources and settings, backed by one
 * SharedPreferences file. init must run first, because appContext and prefs stay null until then,
 * every prefs access is null-safe, and several paths use appContext!!. Playback flows from
 * playQueueAt or playSong through resolvePlayable to startPlayer, which builds one MediaPlayer.
 * Its callbacks ignore any player that has since been replaced, and completion or errors schedule
 * an advance. Setting getters read settingsVersion, so composables recompose when save bumps it.
 * Network reads go through neteaseJson or qqJson, which throw an IllegalStateException carrying a
 * message meant for the UI.
 */
package com.prinenia.app.data

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.prinenia.app.MusicNotificationHelper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 音乐数据中心：播放、队列、歌词、账号、收藏、离线、音源、设置与网络请求。 */
object MusicRepo {

    // region core
    var appContext: Context? = null
    /**
     * This stays null until init. Every read and write uses a null-safe call, so before init
     * settings return their defaults and nothing is saved.
     */
    var prefs: SharedPreferences? = null
    /** 主线程作用域：播放器回调与界面状态都在主线程。 */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Set by each persistLastSong call, even when nothing is playing and nothing gets written.
     */
    var lastSavedAt = 0L

    /** MainActivity 启动时调用：一个 SharedPreferences 文件，恢复收藏、搜索记录、Cookie、音源、听歌记录和上次的歌。 */
    fun init(context: Context) {
        // A second call, for example when the activity is created again, is ignored, so the
        // in-memory queue, player and lists survive.
        if (prefs != null) return
        appContext = context.applicationContext
        // The application context is used, so the singleton does not keep the activity alive.
        val p = context.applicationContext.getSharedPreferences("muse_music", Context.MODE_PRIVATE)
        prefs = p
        favorites = readSongs("favorites")
        // Stored as a JSON array of strings. Missing or malformed data gives an empty list rather
        // than a crash.
        recentQueries = runCatching { JSONArray(p.getString("recent_queries", "[]")).let { a -> (0 until a.length()).map { a.optString(it) } } }.getOrDefault(emptyList())
        // There is one entry per platform, read from "cookie_<NAME>", and an absent key becomes
        // "".
        cookies = MusicPlatform.entries.associateWith { p.getString("cookie_" + it.name, "").orEmpty() }
        musicSources = readSources()
        // Each entry is {"s": song JSON, "t": epoch ms}. getJSONObject throws on a bad entry, and
        // because runCatching wraps the whole map, one bad entry empties the entire history.
        playHistory = runCatching { JSONArray(p.getString("play_history", "[]")).let { a ->
            (0 until a.length()).map { a.getJSONObject(it).let { o -> PlayEvent(MusicSong.fromJson(o.getJSONObject("s")), o.optLong("t")) } } } }.getOrDefault(emptyList())
        // Only the song is restored, as nowPlaying in a one-song queue with no MediaPlayer. A
        // stored song with a blank id or unparseable JSON is ignored.
        if (rememberLastSong()) p.getString("last_song", null)?.let { raw ->
            runCatching { MusicSong.fromJson(JSONObject(raw)) }.getOrNull()?.takeIf { it.id.isNotBlank() }?.let { song ->
                nowPlaying = song
                queue = listOf(song)
                queueIndex = 0
                // togglePlay sees no player in this state and starts playback from here.
                positionMs = p.getInt("last_position", 0)
                playerDurationMs = song.durationMs
            }
        }
        // Bumped once, so anything that read settings before prefs existed recomposes with the
        // stored values.
        settingsVersion++
    }

    /**
     * A single malformed entry makes the whole list come back empty.
     */
    fun readSongs(key: String): List<MusicSong> = runCatching {
        val a = JSONArray(prefs?.getString(key, "[]") ?: "[]")
        (0 until a.length()).map { MusicSong.fromJson(a.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    fun persistSongs(key: String, songs: List<MusicSong>) {
        prefs?.edit()?.putString(key, JSONArray(songs.map { it.toJson() }).toString())?.apply()
    }

    /**
     * Charts are stored per platform under short keys: id, n for name, u for update, c for cover,
     * pc for play count and top for the song list.
     */
    fun readCharts(platform: MusicPlatform): List<MusicChart> = runCatching {
        val a = JSONArray(prefs?.getString("charts_" + platform.name, "[]") ?: "[]")
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            // A chart without "top" gets an empty song list.
            val top = o.optJSONArray("top")
            MusicChart(platform, o.optString("id"), o.optString("n"), o.optString("u"), o.optString("c"), o.optLong("pc"),
                (0 until (top?.length() ?: 0)).map { top!!.optString(it) })
        }
    }.getOrDefault(emptyList())

    /**
     * The fetch time is written in the same edit as the list, under "charts_at_<NAME>", so the two
     * always match.
     */
    fun persistCharts(platform: MusicPlatform, charts: List<MusicChart>, at: Long) {
        val a = JSONArray(charts.map {
            JSONObject().put("id", it.chartId).put("n", it.name).put("u", it.update).put("c", it.cover)
                .put("pc", it.playCount).put("top", JSONArray(it.topSongs))
        })
        prefs?.edit()?.putString("charts_" + platform.name, a.toString())?.putLong("charts_at_" + platform.name, at)?.apply()
    }

    /** 记住当前歌曲与进度（RunTicker 约每 30 秒调用一次，暂停和切歌时也会调用）。 */
    fun persistLastSong() {
        // The time is stamped before the null check, so an idle call still counts as a save.
        lastSavedAt = System.currentTimeMillis()
        val song = nowPlaying ?: return
        // The song and its position are written together. The position is whatever positionMs
        // holds at this moment.
        prefs?.edit()?.putString("last_song", song.toJson().toString())?.putInt("last_position", positionMs)?.apply()
    }
    // endregion

    // region playback
    data class Playable(val url: String, val song: MusicSong, val trialMs: Int = 0)
    /**
     * A resolved playable together with the time it was resolved, so entries can be judged by age.
     */
    data class CachedPlayable(val value: Playable, val at: Long)

    /**
     * This is a concurrent map because preloading runs on the IO dispatcher while playback runs on
     * the main thread. setCookie, persistSources and setCustomSourceFirst each clear it.
     */
    val playableCache: MutableMap<String, CachedPlayable> = ConcurrentHashMap()
    /**
     * Only the current MediaPlayer is kept here. Listeners compare against it to ignore callbacks
     * from a player that has already been released.
     */
    var player: MediaPlayer? = null
    /**
     * This is true only between onPrepared and release. togglePlay and seekTo check it, because
     * MediaPlayer throws if started or seeked before it is prepared.
     */
    private var playerReady = false
    /**
     * playSong sets this before it starts the player, and startPlayer reads it instead of taking a
     * parameter.
     */
    private var pendingStartMs = 0
    private var tickerJob: Job? = null
    /**
     * Holds the delayed auto-advance. playSong and finishTrialPreview cancel it, so a stale
     * advance cannot override a newer choice.
     */
    private var advanceJob: Job? = null
    private var lyricsJob: Job? = null

    /**
     * Outside this object it is assigned only through init and startPlayer.
     */
    var nowPlaying by mutableStateOf<MusicSong?>(null)
        private set
    var isPlaying by mutableStateOf(false)
    var positionMs by mutableIntStateOf(0)
    var playerDurationMs by mutableIntStateOf(0)
    var playerError by mutableStateOf("")
    var playerNotice by mutableStateOf("")
    /**
     * The list is always replaced, never mutated in place, so Compose sees every change.
     */
    var queue by mutableStateOf<List<MusicSong>>(emptyList())
        private set
    /**
     * A value of -1 means no current item, as after clearQueue.
     */
    var queueIndex by mutableIntStateOf(-1)
        private set
    var shuffleMode by mutableStateOf(false)
        private set
    /** 随机模式下预先选好的下一首，以及回退用的已播记录。 */
    private var shuffleNextIndex = -1
    /**
     * Stores song ids rather than indices, so entries stay valid when playSong inserts songs into
     * the queue.
     */
    private val shuffleHistory = ArrayList<String>()

    /**
     * Both values come from Playable.trialMs in startPlayer, where 0 means the full track.
     */
    var trialPlaying by mutableStateOf(false)
    var trialLimitMs by mutableIntStateOf(0)

    /**
     * Zero for both remaining and total means no timer is running.
     */
    var sleepTimerRemainingMs by mutableIntStateOf(0)
    var sleepTimerTotalMs by mutableIntStateOf(0)
    /**
     * There is one timer job, and starting a new timer cancels the old one.
     */
    private var sleepJob: Job? = null

    /**
     * The JVM name stops this from clashing with the setter generated for the playerError
     * property.
     */
    @JvmName("postPlayerError")
    fun setPlayerError(message: String) { playerError = message }

    /**
     * Changing mode in either direction drops the pre-picked next song and the back history, so
     * shuffle starts fresh.
     */
    @JvmName("changeShuffleMode")
    fun setShuffleMode(on: Boolean) { shuffleMode = on; shuffleNextIndex = -1; shuffleHistory.clear() }

    fun addToQueue(song: MusicSong) {
        // Songs are deduplicated by id. For example, replaceQueueAndPlay([A,B,A,C], 3) builds the
        // queue [A,B,C], so index 3 is missing and returns the "not in playlist" message.
        if (queue.none { it.id == song.id }) queue = queue + song
    }

    /**
     * Only the queue state is reset here. The player and nowPlaying keep running.
     */
    fun clearQueue() {
        queue = emptyList()
        queueIndex = -1
        shuffleNextIndex = -1
        shuffleHistory.clear()
    }

    /** 用这些歌替换播放队列，并播放第 index 首；返回值同 playQueueAt。 */
    fun replaceQueueAndPlay(songs: List<MusicSong>, index: Int): String? {
        clearQueue()
        songs.forEach(::addToQueue)
        return playQueueAt(index)
    }

    /** 点击即可调用：下标无效时直接返回提示，否则在后台播放。 */
    fun playQueueAt(index: Int): String? {
        // An invalid index returns its message at once. Otherwise queueIndex is set before the
        // launch, so the UI can highlight the row immediately.
        val song = queue.getOrNull(index) ?: return "播放列表里没有这首歌"
        queueIndex = index
        scope.launch { playQueueAtBody(song) }
        return null
    }

    /** 解析并播放一首歌；返回 null 表示成功，否则是给界面的错误文字。 */
    suspend fun playSong(song: MusicSong, startMs: Int = 0): String? {
        // Clears the previous song's error, so a stale message is not shown for this attempt.
        playerError = ""
        // A manual play cancels any pending auto-advance left by completion or an error.
        advanceJob?.cancel()
        // 不在队列里的歌插到当前歌曲之后
        var index = queue.indexOfFirst { it.id == song.id }
        if (index < 0) {
            // The new song goes right after the current one. For example, with queueIndex 2 in a
            // queue of 5 it goes at 3, and with an empty queue and index -1 it goes at 0. Clamping
            // to the size keeps the index valid as an append position.
            index = (queueIndex + 1).coerceIn(0, queue.size)
            queue = queue.toMutableList().apply { add(index, song) }
        }
        // Moving to another index invalidates the random next pick that was chosen for the old
        // position.
        if (index != queueIndex) shuffleNextIndex = -1
        queueIndex = index
        // Local files skip URL resolution. A missing file returns a message before the current
        // player is touched.
        val playable = if (song.localPath.isNotBlank()) {
            if (!File(song.localPath).exists()) return "本地文件不存在：${song.localPath}"
            Playable(song.localPath, song)
        } else {
            // resolvePlayable may already have written a specific reason into playerError, so it
            // is preferred over the generic text.
            resolvePlayable(song) ?: return playerError.ifBlank { "没有拿到播放地址" }
        }
        // This is computed before startPlayer replaces nowPlaying. It is also true when lyrics are
        // empty, so replaying a song that has no lyrics fetches them again.
        val newSong = nowPlaying?.id != song.id || lyrics.isEmpty()
        pendingStartMs = startMs
        try {
            // MediaPlayer and the media session need the main looper, whatever thread resumed here.
            withContext(Dispatchers.Main.immediate) { playSongStartBody(song, playable) }
        } catch (e: Exception) {
            // Releases whatever was half built, for example when setDataSource threw, so no stray
            // MediaPlayer is left behind.
            releasePlayer()
            return "播放失败：${e.message ?: "无法打开音频"}"
        }
        // A resume from a saved position (startMs > 0) is not counted as a new play in the
        // history.
        if (startMs == 0) recordPlay(song)
        if (newSong) {
            // Old lyrics and translations are cleared before loading starts. If loadLyrics throws,
            // only the loading flag is reset here.
            setLyrics(emptyList())
            translations = emptyMap()
            setLyricsLoading(true)
            lyricsJob?.cancel()
            lyricsJob = scope.launch { runCatching { com.prinenia.app.data.loadLyrics(song) }.onFailure { setLyricsLoading(false) } }
        }
        // Runs after a successful start, so the neighbours are picked relative to the new
        // queueIndex.
        preloadNeighbors()
        return null
    }

    suspend fun resolvePlayable(song: MusicSong): Playable? = coroutineScope { with(ResolvePlayable(song)) { invoke() } }

    /** 会员专享歌曲在未开通会员时只给试听片段，到片段末尾即停（RunTicker 检查）。 */
    fun applyVipTrial(song: MusicSong, p: Playable): Playable =
        if (song.vipOnly && !isVip(song.platform) && p.trialMs <= 0) p.copy(trialMs = VIP_TRIAL_MS) else p

    /**
     * Thirty seconds. applyVipTrial uses it only when the song is VIP-only, the user is not VIP,
     * and the resolver gave no trial length. For example, trialMs 0 becomes 30000, while a
     * server-given 45000 is kept.
     */
    private const val VIP_TRIAL_MS = 30_000

    /** 用 MediaPlayer 播放已解析好的地址；本地歌曲直接播放文件。 */
    fun startPlayer(song: MusicSong, playable: Playable) {
        // Releases first, so at most one MediaPlayer exists at any time.
        releasePlayer()
        nowPlaying = song
        playerNotice = ""
        // A trial is on whenever the playable carries a trial length.
        trialPlaying = playable.trialMs > 0
        trialLimitMs = playable.trialMs
        positionMs = pendingStartMs
        playerDurationMs = song.durationMs
        // Copied into a local, so the prepared listener seeks to this song's start even if
        // pendingStartMs changes before preparation finishes.
        val startAt = pendingStartMs
        val mp = MediaPlayer()
        player = mp
        mp.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        // Remote URLs get a platform Referer plus the browser User-Agent. Anything that is not
        // NetEase gets the QQ Music referer.
        if (playable.url.startsWith("http")) {
            val referer = if (song.platform == MusicPlatform.NETEASE) "https://music.163.com/" else "https://y.qq.com/"
            // appContext!! means startPlayer requires init to have run.
            mp.setDataSource(appContext!!, Uri.parse(playable.url), mapOf("Referer" to referer, "User-Agent" to USER_AGENT))
        } else {
            mp.setDataSource(playable.url.removePrefix("file://"))
        }
        mp.setOnPreparedListener {
            // A prepared callback from a player that was replaced during preparation is ignored.
            if (player !== it) return@setOnPreparedListener
            playerReady = true
            // The real media duration replaces the song's metadata duration when the player
            // reports a positive value.
            if (it.duration > 0) playerDurationMs = it.duration
            if (startAt > 0) it.seekTo(startAt)
            // Audio focus is requested just before start, unless concurrent playback is allowed.
            requestFocus()
            it.start()
            isPlaying = true
            startTicker()
            MusicNotificationHelper.update(appContext)
        }
        mp.setOnCompletionListener {
            if (player !== it) return@setOnCompletionListener
            isPlaying = false
            MusicNotificationHelper.update(appContext)
            // Completion schedules the advance as a job, so a manual play can cancel it.
            advanceJob = scope.launch { playNextAfterDelay() }
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener and advance a second time.
        mp.setOnErrorListener { it, what, _ ->
            if (player === it) {
                releasePlayer()
                playerError = "播放出错（$what），稍后自动切到下一首"
                advanceJob = scope.launch { playNextAfterDelay() }
            }
            true
        }
        // Preparation happens asynchronously, and playback actually begins in the prepared
        // listener above.
        mp.prepareAsync()
        // Saves the new song right away, so a restart restores it even before it has played.
        persistLastSong()
        MusicNotificationHelper.update(appContext)
    }

    /**
     * Stops the ticker and releases the player, ignoring any release exception. nowPlaying and
     * positionMs are kept.
     */
    private fun releasePlayer() {
        tickerJob?.cancel()
        player?.let { runCatching { it.release() } }
        player = null
        playerReady = false
        isPlaying = false
    }

    private fun startTicker() {
        // Cancels any earlier ticker, so only one runs.
        tickerJob?.cancel()
        tickerJob = scope.launch { runTicker() }
    }

    /** 不允许同时播放时申请音频焦点，被其他应用抢走就暂停。 */
    @Suppress("DEPRECATION")
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) pausePlayer()
    }

    /**
     * Uses the older stream-based focus request and ignores its result, so playback starts even
     * when focus is denied.
     */
    @Suppress("DEPRECATION")
    private fun requestFocus() {
        // When concurrent playback is allowed, no focus is taken, so other apps are not paused.
        if (allowConcurrent()) return
        appContext?.getSystemService(AudioManager::class.java)
            ?.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

    private fun pausePlayer() {
        val mp = player ?: return
        // Only a prepared player that is actually playing is paused, and its real position is
        // copied into positionMs. Otherwise only the flags change.
        if (playerReady && mp.isPlaying) {
            mp.pause()
            positionMs = mp.currentPosition
        }
        isPlaying = false
        // Saves on pause, so the stored position matches where playback stopped.
        persistLastSong()
        MusicNotificationHelper.update(appContext)
    }

    fun togglePlay() {
        val mp = player
        // There is no player, for example after init restored the last song. Playback then starts
        // through togglePlayback on the main scope.
        if (mp == null) {
            // 还没有播放器（例如恢复的上次歌曲）：从记住的位置开始播
            nowPlaying?.let { song -> scope.launch { togglePlayback(song) } }
            return
        }
        // Taps that arrive while the player is still preparing are ignored.
        if (!playerReady) return
        if (mp.isPlaying) {
            pausePlayer()
        } else {
            // The resume path repeats the prepared listener's steps: focus, start, flag, ticker,
            // notification.
            requestFocus()
            mp.start()
            isPlaying = true
            playerNotice = ""
            startTicker()
            MusicNotificationHelper.update(appContext)
        }
    }

    fun seekTo(ms: Int) {
        // Negative values are clamped to 0. Before the player is ready, only the state value
        // changes.
        positionMs = ms.coerceAtLeast(0)
        if (playerReady) player?.seekTo(positionMs)
    }

    /**
     * Returns -1 for an empty queue, so getOrNull gives null and playNext does nothing. Sequential
     * order wraps: index 3 in a queue of 4 gives 0, and -1 gives 0.
     */
    private fun nextIndex(): Int {
        if (queue.isEmpty()) return -1
        if (shuffleMode && queue.size > 1) {
            // The random pick is cached and reused until it becomes invalid or equals the current
            // song, so preloadNeighbors and playNext agree. For example, with 4 songs and
            // queueIndex 1 it picks from [0, 2, 3].
            if (shuffleNextIndex !in queue.indices || shuffleNextIndex == queueIndex) {
                shuffleNextIndex = queue.indices.filter { it != queueIndex }.random()
            }
            return shuffleNextIndex
        }
        return (queueIndex + 1).mod(queue.size)
    }

    /**
     * In shuffle mode, the last history id is used while it is still in the queue. Otherwise it
     * goes one back with wrap: queueIndex 0 in 4 songs gives (-1).mod(4) = 3.
     */
    private fun prevIndex(): Int {
        if (queue.isEmpty()) return -1
        if (shuffleMode) shuffleHistory.lastOrNull()?.let { id ->
            queue.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let { return it }
        }
        return (queueIndex - 1).mod(queue.size)
    }

    /** 下一首：顺序或随机；在后台播放，错误写入 playerError。 */
    fun playNext() {
        // Does nothing when there is no next song.
        val song = queue.getOrNull(nextIndex()) ?: return
        // The outgoing song goes onto the history, so playPrev can return to it.
        if (shuffleMode) nowPlaying?.let { shuffleHistory += it.id }
        // The qualified name targets the package-level playNext(song), not this method.
        scope.launch { com.prinenia.app.data.playNext(song) }
    }

    fun playPrev() {
        val song = queue.getOrNull(prevIndex()) ?: return
        // The id is popped when going back to that song, so repeated presses walk further back.
        // For example, with history [A,B] and current C, prev plays B and leaves [A].
        if (shuffleMode && shuffleHistory.lastOrNull() == song.id) shuffleHistory.removeAt(shuffleHistory.lastIndex)
        scope.launch { com.prinenia.app.data.playPrev(song) }
    }

    /** 预解析上下首，切歌更快。 */
    fun preloadNeighbors() {
        // Both neighbours are computed here on the main thread, because nextIndex can write
        // shuffleNextIndex.
        val next = queue.getOrNull(nextIndex())
        val prev = queue.getOrNull(prevIndex())
        scope.launch(Dispatchers.IO) {
            // 预解析失败的提示不属于当前歌曲
            val error = playerError
            // Local songs are passed as null, since they need no URL resolution.
            preloadNeighborsBody(next?.takeIf { it.localPath.isBlank() }, prev?.takeIf { it.localPath.isBlank() })
            playerError = error
        }
    }

    /** 试听片段到头：暂停，稍后切到下一首。 */
    fun finishTrialPreview() {
        // The ending song is captured before pausing, so the delayed step knows which song the
        // trial belonged to.
        val ended = nowPlaying
        pausePlayer()
        playerNotice = "试听片段已结束，开通会员后可收听完整版"
        // Replaces any earlier advance, so only one advance is ever pending.
        advanceJob?.cancel()
        advanceJob = scope.launch { com.prinenia.app.data.finishTrialPreview(ended) }
    }

    fun startSleepTimer(minutes: Int) {
        sleepJob?.cancel()
        // Minutes are converted to milliseconds, so 15 becomes 900000, and remaining starts equal
        // to total.
        sleepTimerTotalMs = minutes * 60_000
        sleepTimerRemainingMs = sleepTimerTotalMs
        sleepJob = scope.launch { with(SleepTimerTick()) { invoke() } }
    }

    fun cancelSleepTimer() {
        // Both counters return to 0, which is the "no timer" state.
        sleepJob?.cancel()
        sleepTimerRemainingMs = 0
        sleepTimerTotalMs = 0
    }

    suspend fun chartRadioSongs(platform: MusicPlatform): List<MusicSong> = fetchRadioSongs(platform, 20)

    /** 榜单电台：多个榜单混合随机播放。 */
    suspend fun startChartRadio(platform: MusicPlatform): String? = startChartRadioPlayback(platform)

    /**
     * This is the in-memory copy of "play_history". It is capped and rewritten in full on every
     * counted play.
     */
    private var playHistory by mutableStateOf<List<PlayEvent>>(emptyList())

    private fun recordPlay(song: MusicSong) {
        // takeLast keeps the newest 3000 events, because new events are appended at the end.
        playHistory = (playHistory + PlayEvent(song, System.currentTimeMillis())).takeLast(3000)
        val a = JSONArray(playHistory.map { JSONObject().put("s", it.song.toJson()).put("t", it.at) })
        prefs?.edit()?.putString("play_history", a.toString())?.apply()
    }

    /** 听歌排行：按播放次数从多到少，weekOnly 只统计最近 7 天。 */
    fun listeningRanking(weekOnly: Boolean): List<Pair<MusicSong, Int>> {
        // Seven days is 604800000 ms. The Long literal keeps the product out of Int overflow. When
        // weekOnly is false, the cutoff 0 keeps every event.
        val since = if (weekOnly) System.currentTimeMillis() - 7 * 24 * 60 * 60_000L else 0L
        // Plays are grouped by platform and id. Each group is shown with its latest song object
        // and counted by events, so three plays of one song give (song, 3).
        return playHistory.filter { it.at >= since }.groupBy { favoriteKey(it.song) }
            .map { (_, events) -> events.last().song to events.size }
            .sortedWith(ListeningRankComparator())
    }
    // endregion

    // region lyrics
    var lyrics by mutableStateOf<List<MusicLyricLine>>(emptyList())
        private set
    var lyricsLoading by mutableStateOf(false)
        private set
    var translations by mutableStateOf<Map<String, String>>(emptyMap())
    var translationsLoading by mutableStateOf(false)
    var translationLoading by mutableStateOf(false)
    /**
     * Cleared when the target language changes, because its entries are in the old language.
     */
    val translationCache: MutableMap<String, String> = ConcurrentHashMap()
    var currentTranslation by mutableStateOf("")
    var translationFor by mutableStateOf("")
    private var translateJob: Job? = null

    /**
     * The JVM name avoids a clash with the setter generated for lyrics.
     */
    @JvmName("putLyrics")
    fun setLyrics(lines: List<MusicLyricLine>) { lyrics = lines }

    @JvmName("putLyricsLoading")
    fun setLyricsLoading(loading: Boolean) { lyricsLoading = loading }

    /** LRC 文本 → 按时间排序的歌词行；标签行（ar/ti/by…）略过，空行保留为间奏。 */
    fun parseLrc(raw: String): List<MusicLyricLine> {
        // Matches tags such as [mm:ss], [mm:ss.f], [mm:ss.ff], [mm:ss:fff], with up to 3 minute
        // digits. Tags like [ar:…] have no digits, so they never match.
        val tag = Regex("""\[(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?]""")
        val out = mutableListOf<MusicLyricLine>()
        raw.lineSequence().forEach { line ->
            val times = tag.findAll(line).toList()
            // Lines without any time tag are skipped entirely.
            if (times.isEmpty()) return@forEach
            // The text is whatever follows the last tag. A line like "[00:12.30][01:05.30]Hi"
            // therefore gives two entries, "Hi" at 12300 and at 65300.
            val text = line.substring(times.last().range.last + 1).trim()
            times.forEach { m ->
                val frac = m.groupValues[3]
                // The fraction scales by its digit count: "5" becomes 500 ms, "30" becomes 300 ms
                // and "300" stays 300 ms.
                val ms = when (frac.length) { 0 -> 0; 1 -> frac.toInt() * 100; 2 -> frac.toInt() * 10; else -> frac.toInt() }
                // For example, [01:02.5] gives 60000 + 2000 + 500 = 62500 ms.
                out += MusicLyricLine(m.groupValues[1].toLong() * 60_000 + m.groupValues[2].toLong() * 1000 + ms, text)
            }
        }
        // Sorted because repeated tags append entries out of time order.
        return out.sortedWith(parseLrcComparator())
    }

    suspend fun requestTranslation(text: String): String = fetchTranslation(text)

    /** 翻译当前歌词的全部行（结果进 translations）。 */
    fun translateLyrics() {
        // A new request cancels the previous run. Both loading flags are set before the job
        // starts.
        translateJob?.cancel()
        translationsLoading = true
        translationLoading = true
        // Takes a snapshot, so a lyrics change during translation does not alter the job's input.
        val lines = lyrics
        translateJob = scope.launch { translateAllLines(lines) }
    }

    /** MyMemory 的 langpair：按文字判断原文语言，译成设置里的语言。 */
    fun languagePair(text: String): String {
        val src = when {
            // Kana is checked before the CJK range, because Japanese text usually mixes kanji with
            // kana. So "こんにちは世界" gives ja.
            text.any { it in '\u3040'..'\u30ff' } -> "ja"
            text.any { it in '\uac00'..'\ud7af' } -> "ko"
            text.any { it in '\u4e00'..'\u9fff' } -> "zh-CN"
            else -> "en"
        }
        // Gives pairs such as "ko|zh-CN" or "en|zh-CN".
        return "$src|${translationLanguage()}"
    }
    // endregion

    // region platform
    suspend fun search(platform: MusicPlatform, query: String): List<MusicSong> =
        coroutineScope { with(MusicSearch(query, platform)) { invoke() } }

    suspend fun searchPlaylists(platform: MusicPlatform, query: String): List<MusicUserPlaylist> =
        coroutineScope { with(PlaylistSearch(query, platform)) { invoke() } }

    suspend fun discover(platform: MusicPlatform): List<MusicSong> = com.prinenia.app.data.discover(platform)

    /**
     * These are in-memory chart lists per platform, alongside the fetch time for each.
     */
    val chartsCache: MutableMap<MusicPlatform, List<MusicChart>> = ConcurrentHashMap()
    val chartsAt: MutableMap<MusicPlatform, Long> = ConcurrentHashMap()

    suspend fun platformCharts(platform: MusicPlatform, forceRefresh: Boolean = false): List<MusicChart> =
        com.prinenia.app.data.platformCharts(platform, forceRefresh)

    suspend fun fillChartTopSongs(list: List<MusicChart>, topN: Int): List<MusicChart> = fillChartTopSongsAll(list, topN)

    suspend fun chartSongs(chart: MusicChart, limit: Int): List<MusicSong> = fetchChartSongsFor(chart, limit)

    suspend fun platformChartSongs(platform: MusicPlatform, key: String, limit: Int): List<MusicSong> =
        fetchPlatformChartSongs(platform, key, limit)

    /** 榜单弹层的歌曲（loadChart 成功后写入）。 */
    var chartSheetSongs by mutableStateOf<List<MusicSong>>(emptyList())
        private set

    /** loadChart 返回后写入：榜单没有歌曲时弹层显示的话（或加载失败的原因）；加载中为 null。 */
    var chartSheetEmptyText by mutableStateOf<String?>(null)
        private set

    /**
     * The sheet is cleared first, so the UI shows its loading state, where the empty text is null.
     */
    suspend fun loadChart(chart: MusicChart): Result<List<MusicSong>> {
        chartSheetSongs = emptyList()
        chartSheetEmptyText = null
        // Up to 100 songs. The songs are written only on success, but the empty text is always set
        // afterwards. It holds the exception message on failure, or the default text when the
        // message is null or the call succeeded.
        return runCatching { chartSongs(chart, 100) }.onSuccess { chartSheetSongs = it }
            .also { chartSheetEmptyText = it.exceptionOrNull()?.message ?: "这个榜单暂时没有歌曲" }
    }

    suspend fun fetchArtistDirectory(platform: MusicPlatform, category: String): List<MusicArtistInfo> =
        com.prinenia.app.data.fetchArtistDirectory(category)

    suspend fun searchArtistDirectory(platform: MusicPlatform, query: String): List<MusicArtistInfo> =
        coroutineScope { with(ArtistDirectorySearch(query)) { invoke() } }

    suspend fun fetchArtistInfo(name: String): MusicArtistInfo? = fetchArtistInfoBody(name)

    suspend fun fetchArtistSongs(name: String): List<MusicSong> = fetchArtistSongsBody(name)

    suspend fun fetchComments(song: MusicSong, limit: Int = 30): List<MusicComment> = fetchCommentsBody(song, limit)

    /** 评论的 beReplied 数组 → 被回复的评论。 */
    fun parseReplies(arr: JSONArray?): List<MusicComment> = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
        val o = arr!!.optJSONObject(i) ?: return@mapNotNull null
        // Entries that are not objects are skipped. A missing comment id becomes "r-<index>", and
        // a blank nickname gets a default name.
        val user = o.optJSONObject("user")
        MusicComment(o.optString("beRepliedCommentId", "r-$i"), user?.optString("nickname").orEmpty().ifBlank { "网易云用户" },
            user?.optString("avatarUrl").orEmpty(), o.optString("content").trim(), o.optInt("likedCount"), o.optLong("time"),
            userId = user?.optString("userId").orEmpty())
    }

    suspend fun fetchPlaylistSongs(id: String): List<MusicSong> = fetchPlaylistSongsBody(id)

    suspend fun searchNetease(query: String): List<MusicSong> {
        // type=1 searches songs, limit 30. A failed request or a non-JSON body throws with the
        // given message.
        val songs = neteaseJson("/api/search/get/web?s=${URLEncoder.encode(query, "UTF-8")}&type=1&offset=0&total=true&limit=30",
            "网易云搜索失败，请检查网络后重试").optJSONObject("result")?.optJSONArray("songs")
        val list = (0 until (songs?.length() ?: 0)).mapNotNull { songs!!.optJSONObject(it)?.let(::neteaseSong) }
        // 搜索结果不带专辑封面，按 id 批量补上
        val covers = runCatching { neteaseCovers(list.mapNotNull { it.playId.toLongOrNull() }) }.getOrDefault(emptyMap())
        // Only the cover is copied over. Songs whose playId is not numeric stay as they are.
        return list.map { s -> covers[s.playId.toLongOrNull()]?.let { s.copy(cover = it.cover) } ?: s }
    }

    suspend fun searchQQ(query: String): List<MusicSong> {
        // A failed request or unparseable reply throws with the given message.
        val arr = qqJson("https://c.y.qq.com/soso/fcgi-bin/client_search_cp?w=${URLEncoder.encode(query, "UTF-8")}&p=1&n=30&format=json",
            "QQ 音乐搜索失败，请检查网络后重试").optJSONObject("data")?.optJSONObject("song")?.optJSONArray("list")
        return (0 until (arr?.length() ?: 0)).mapNotNull { arr!!.optJSONObject(it)?.let(::qqSong) }
    }

    suspend fun searchNeteasePlaylists(query: String): List<MusicUserPlaylist> {
        // type=1000 asks for playlists rather than songs.
        val arr = neteaseJson("/api/search/get/web?s=${URLEncoder.encode(query, "UTF-8")}&type=1000&offset=0&limit=30",
            "网易云歌单搜索失败").optJSONObject("result")?.optJSONArray("playlists")
        return (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            val o = arr!!.optJSONObject(i) ?: return@mapNotNull null
            // The numeric id is kept as a string, and coverUrl is applied to the cover field.
            MusicUserPlaylist(o.optLong("id").toString(), MusicPlatform.NETEASE, o.optString("name"), coverUrl(o.optString("coverImgUrl")),
                o.optInt("trackCount"), o.optJSONObject("creator")?.optString("nickname").orEmpty(), o.optLong("playCount"))
        }
    }

    suspend fun searchQQPlaylists(query: String): List<MusicUserPlaylist> {
        // Page 0 with 20 results per page.
        val arr = qqJson("https://c.y.qq.com/soso/fcgi-bin/client_music_search_songlist?query=${URLEncoder.encode(query, "UTF-8")}&page_no=0&num_per_page=20&format=json",
            "QQ 音乐歌单搜索失败").optJSONObject("data")?.optJSONArray("list")
        return (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            val o = arr!!.optJSONObject(i) ?: return@mapNotNull null
            MusicUserPlaylist(o.optString("dissid"), MusicPlatform.QQ, o.optString("dissname"), coverUrl(o.optString("imgurl")),
                o.optInt("song_count"), o.optJSONObject("creator")?.optString("name").orEmpty(), o.optLong("listennum"))
        }
    }

    /** 网易云新歌推荐（不需要登录）。 */
    suspend fun discoverNetease(): List<MusicSong> {
        // Each result wraps the actual song object under "song".
        val arr = neteaseJson("/api/personalized/newsong?limit=30", "每日推荐加载失败").optJSONArray("result")
        return (0 until (arr?.length() ?: 0)).mapNotNull { arr!!.optJSONObject(it)?.optJSONObject("song")?.let(::neteaseSong) }
    }

    /** QQ 音乐的个性推荐要登录，这里用新歌榜。 */
    suspend fun discoverQQ(): List<MusicSong> = fetchQQChart(27, 30)

    suspend fun neteaseChartCatalog(): List<MusicChart> {
        // Each chart's preview tracks are formatted as "first - second" strings.
        val arr = neteaseJson("/api/toplist", "排行榜加载失败").optJSONArray("list")
        return (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            val o = arr!!.optJSONObject(i) ?: return@mapNotNull null
            val top = o.optJSONArray("tracks")
            MusicChart(MusicPlatform.NETEASE, o.optLong("id").toString(), o.optString("name"), o.optString("updateFrequency"),
                coverUrl(o.optString("coverImgUrl")), o.optLong("playCount"),
                (0 until (top?.length() ?: 0)).mapNotNull { j -> top!!.optJSONObject(j)?.let { "${it.optString("first")} - ${it.optString("second")}" } })
        }
    }

    suspend fun qqChartCatalog(): List<MusicChart> {
        val arr = qqJson("https://c.y.qq.com/v8/fcg-bin/fcg_myqq_toplist.fcg?format=json", "排行榜加载失败")
            .optJSONObject("data")?.optJSONArray("topList")
        return (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            val o = arr!!.optJSONObject(i) ?: return@mapNotNull null
            val top = o.optJSONArray("songList")
            // The numeric id is stored as a string, like the NetEase catalog.
            MusicChart(MusicPlatform.QQ, o.optInt("id").toString(), o.optString("topTitle"), o.optString("update"),
                coverUrl(o.optString("picUrl")), o.optLong("listenCount"),
                (0 until (top?.length() ?: 0)).mapNotNull { j -> top!!.optJSONObject(j)?.let { "${it.optString("songname")} - ${it.optString("singername")}" } })
        }
    }

    /** 网易云的榜单就是歌单。 */
    suspend fun fetchNeteaseChart(id: Long, limit: Int): List<MusicSong> {
        // The limit is sent as n, and take(limit) enforces it even if more tracks come back.
        val tracks = neteaseJson("/api/v6/playlist/detail?id=$id&n=$limit", "榜单加载失败，请检查网络后重试")
            .optJSONObject("playlist")?.optJSONArray("tracks")
        return (0 until (tracks?.length() ?: 0)).mapNotNull { tracks!!.optJSONObject(it)?.let(::neteaseSong) }.take(limit)
    }

    suspend fun fetchQQChart(id: Int, limit: Int): List<MusicSong> {
        val arr = qqJson("https://c.y.qq.com/v8/fcg-bin/fcg_v8_toplist_cp.fcg?topid=$id&song_begin=0&song_num=$limit&type=top&page=detail&format=json",
            "榜单加载失败，请检查网络后重试").optJSONArray("songlist")
        // Each songlist entry keeps its song fields under "data".
        return (0 until (arr?.length() ?: 0)).mapNotNull { arr!!.optJSONObject(it)?.optJSONObject("data")?.let(::qqSong) }.take(limit)
    }

    /** 榜单关键字（飙升/新歌/热歌/原创）或数字 id。 */
    fun neteaseChartId(key: String): Long? =
        mapOf("飙升" to 19723756L, "新歌" to 3779629L, "热歌" to 3778678L, "原创" to 2884035L).entries
            .firstOrNull { key.contains(it.key) }?.value ?: key.toLongOrNull()

    /**
     * The first keyword found in the key wins, in map order, and otherwise the key is parsed as a
     * number. So "热歌榜" gives 26, "62" gives 62 and "abc" gives null.
     */
    fun qqChartId(key: String): Int? =
        mapOf("流行" to 4, "飙升" to 62, "新歌" to 27, "热歌" to 26).entries.firstOrNull { key.contains(it.key) }?.value ?: key.toIntOrNull()

    /** 按网易云歌曲 id 批量取封面和专辑（结果只用 cover / album）。 */
    suspend fun neteaseCovers(ids: List<Long>): Map<Long, MusicSong> {
        // An empty id list returns right away without a request.
        if (ids.isEmpty()) return emptyMap()
        // The ids are sent as an encoded JSON array such as [{"id":1},{"id":2}].
        val c = URLEncoder.encode(JSONArray(ids.map { JSONObject().put("id", it) }).toString(), "UTF-8")
        val arr = neteaseJson("/api/v3/song/detail?c=$c", "歌曲信息加载失败").optJSONArray("songs")
        // Results are keyed by numeric id, so callers can look them up in their own order.
        return (0 until (arr?.length() ?: 0)).mapNotNull { arr!!.optJSONObject(it)?.let(::neteaseSong) }
            .associateBy { it.playId.toLong() }
    }

    /** 评论只来自网易云：QQ 歌曲先在网易云搜到同名歌。 */
    suspend fun resolveNeteaseIdForComments(song: MusicSong): String? =
        if (song.platform == MusicPlatform.NETEASE) song.playId.ifBlank { song.id.removePrefix("ne_") }.ifBlank { null }
        else findSongWithPlayId(song)?.takeIf { it.name.equals(song.name, ignoreCase = true) }?.playId

    /**
     * Uses the headers and cookie passed in, not the stored cookie. Any failure or a missing
     * "playlist" array gives an empty list. Limit 50.
     */
    suspend fun fetchUserPlaylists(userId: String, headers: Map<String, String>, cookie: String): List<MusicUserPlaylist> {
        val arr = httpGet("https://music.163.com/api/user/playlist?uid=$userId&limit=50&offset=0", headers, cookie)
            ?.let { runCatching { JSONObject(it).optJSONArray("playlist") }.getOrNull() } ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            MusicUserPlaylist(o.optLong("id").toString(), MusicPlatform.NETEASE, o.optString("name"), coverUrl(o.optString("coverImgUrl")),
                o.optInt("trackCount"), o.optJSONObject("creator")?.optString("nickname").orEmpty(), o.optLong("playCount"), o.optInt("specialType"))
        }
    }

    /** 账号资料和黑胶会员状态；顺便记下 uid（neteaseUid 用）。 */
    suspend fun loadNeteaseProfile(): MusicAccountProfile {
        // Network failure throws. A reply without a profile is treated as an expired login.
        val r = neteaseJson("/api/nuser/account/get", "网络异常，读取账号失败")
        val profile = r.optJSONObject("profile")
            ?: return MusicAccountProfile(MusicPlatform.NETEASE, false, status = "登录已失效，请重新登录")
        // The uid is saved so neteaseUid can fall back to it when the cookie has no uid.
        prefs?.edit()?.putString("netease_uid", profile.optLong("userId").toString())?.apply()
        // vipType comes from the profile, else from the account, else 0. Any value above 0 counts
        // as VIP.
        val vip = profile.optInt("vipType", r.optJSONObject("account")?.optInt("vipType") ?: 0) > 0
        return MusicAccountProfile(MusicPlatform.NETEASE, true, profile.optString("nickname").ifBlank { "网易云用户" },
            coverUrl(profile.optString("avatarUrl")), vip, if (vip) "黑胶VIP" else "", status = if (vip) "黑胶VIP 生效中" else "普通用户")
    }

    suspend fun loadQqProfile(): MusicAccountProfile {
        // The uin is taken from the stored QQ cookie.
        val uin = qqUin(cookie(MusicPlatform.QQ))
        val r = qqJson("https://c.y.qq.com/rsc/fcgi-bin/fcg_get_profile_homepage.fcg?format=json&cid=205360838&reqfrom=1&userid=$uin", "网络异常，读取账号失败")
        val creator = r.optJSONObject("data")?.optJSONObject("creator")
        // Either a non-zero code or a missing creator is reported as an expired login.
        if (r.optInt("code", -1) != 0 || creator == null) return MusicAccountProfile(MusicPlatform.QQ, false, status = "登录已失效，请重新登录")
        // If the VIP lookup fails, identity is null, so the user counts as a logged-in non-VIP.
        val identity = qqMusicu("""{"req_0":{"module":"VipLogin.VipLoginInter","method":"vip_login_base","param":{}}}""")
            ?.optJSONObject("req_0")?.optJSONObject("data")?.optJSONObject("identity")
        // Either IsVip or HugeVip equal to 1 counts as VIP. HugeVip also picks the higher badge
        // text.
        val vip = identity != null && (identity.optInt("IsVip") == 1 || identity.optInt("HugeVip") == 1)
        return MusicAccountProfile(MusicPlatform.QQ, true, creator.optString("nick").ifBlank { "QQ 音乐用户" }, coverUrl(creator.optString("headpic")),
            vip, if (identity?.optInt("HugeVip") == 1) "豪华绿钻" else if (vip) "绿钻" else "", status = if (vip) "绿钻生效中" else "普通用户")
    }

    /** 网易云「我喜欢的音乐」（在 IO 线程调用）。 */
    fun syncNetease(): List<MusicSong> = kotlinx.coroutines.runBlocking {
        // runBlocking blocks the caller until the requests finish. If no uid is known, loading the
        // profile stores one and neteaseUid is read again. Otherwise the result is an empty list.
        val uid = neteaseUid() ?: runCatching { loadNeteaseProfile() }.getOrNull()?.let { neteaseUid() } ?: return@runBlocking emptyList()
        // The failure text is empty because any error is caught and turned into an empty list.
        val ids = runCatching { neteaseJson("/api/song/like/get?uid=$uid", "").optJSONArray("ids") }.getOrNull() ?: return@runBlocking emptyList()
        val idList = (0 until ids.length()).map { ids.optLong(it) }
        val songs = runCatching { neteaseCovers(idList) }.getOrDefault(emptyMap())
        // Keeps the order of the liked-id list and drops ids with no detail entry.
        idList.mapNotNull { songs[it] }
    }

    /** QQ 音乐「我喜欢」歌单（dirid 201）的歌（在 IO 线程调用）。 */
    fun syncQQ(): List<MusicSong> = kotlinx.coroutines.runBlocking {
        // Any exception, including a failed playlist fetch, becomes an empty list.
        runCatching {
            val list = qqJson("https://c.y.qq.com/rsc/fcgi-bin/fcg_user_created_diss?hostuin=${qqUin(cookie(MusicPlatform.QQ))}&size=50&page=0&format=json", "")
                .optJSONObject("data")?.optJSONArray("disslist")
            // Picks the created-playlist entry whose dirid is 201, or returns an empty list.
            val liked = (0 until (list?.length() ?: 0)).mapNotNull { list!!.optJSONObject(it) }.firstOrNull { it.optInt("dirid") == 201 }
                ?: return@runCatching emptyList()
            qqPlaylistSongs(liked.optString("tid"))
        }.getOrDefault(emptyList())
    }

    /** QQ 歌单（disstid）里的歌。 */
    suspend fun qqPlaylistSongs(dissid: String): List<MusicSong> {
        // Only the first cdlist entry's songlist is read.
        val arr = qqJson("https://c.y.qq.com/qzone/fcg-bin/fcg_ucc_getcdinfo_byids_cp.fcg?type=1&json=1&utf8=1&onlysong=0&disstid=$dissid&format=json",
            "歌单加载失败，请检查网络后重试").optJSONArray("cdlist")?.optJSONObject(0)?.optJSONArray("songlist")
        return (0 until (arr?.length() ?: 0)).mapNotNull { arr!!.optJSONObject(it)?.let(::qqSong) }
    }

    /**
     * The reply code 200 counts as success. A failed request throws before the comparison.
     */
    suspend fun syncNeteaseFavorite(song: MusicSong, liked: Boolean): Boolean =
        neteaseJson("/api/radio/like?alg=itembased&trackId=${song.playId}&like=$liked&time=3", "").optInt("code") == 200

    /**
     * Liking posts midlist/typelist to the add endpoint, and unliking posts ids/types to the
     * batch-delete endpoint, both on dirid 201.
     */
    suspend fun syncQQFavorite(song: MusicSong, liked: Boolean): Boolean {
        val cookie = cookie(MusicPlatform.QQ)
        val form = mapOf("uin" to qqUin(cookie), "dirid" to "201", "formsender" to "4", "format" to "json") +
            if (liked) mapOf("midlist" to song.playId, "typelist" to "13") else mapOf("ids" to song.playId, "types" to "3")
        val body = httpPostForm("https://c.y.qq.com/splcloud/fcgi-bin/" + if (liked) "fcg_music_add2songdir.fcg" else "fcg_music_delbatchsong.fcg",
            form, mapOf("Referer" to "https://y.qq.com/", "Origin" to "https://y.qq.com"), cookie) ?: return false
        // A null or non-JSON body, or any code other than 0, gives false.
        return runCatching { JSONObject(body).optInt("code", -1) == 0 }.getOrDefault(false)
    }

    /** 内置解析 + 自定义音源（按 customSourceFirst() / defaultQuality()）。 */
    suspend fun directPlayable(song: MusicSong): Playable? =
        if (customSourceFirst()) customPlayable(song) ?: builtInPlayable(song) else builtInPlayable(song) ?: customPlayable(song)

    /** 平台自己的播放地址：网易云按 defaultQuality() 取码率，会员歌非会员只给试听片段（freeTrialInfo）；QQ 取 vkey。 */
    suspend fun builtInPlayable(song: MusicSong): Playable? = runCatching {
        when (song.platform) {
            MusicPlatform.NETEASE -> {
                // Quality maps to bitrate: "128k" to 128000, "flac" to 999000, "flac24bit" to
                // 1999000, and anything else, including "320k", to 320000.
                val br = when (defaultQuality()) { "128k" -> 128000; "flac" -> 999000; "flac24bit" -> 1999000; else -> 320000 }
                val o = neteaseJson("/api/song/enhance/player/url?ids=[${song.playId}]&br=$br", "").optJSONArray("data")?.optJSONObject(0)
                // A null or blank URL returns null, so directPlayable can try the other resolver.
                if (o == null || o.isNull("url") || o.optString("url").isBlank()) return@runCatching null
                val trial = o.optJSONObject("freeTrialInfo")
                // The URL is upgraded to https. The trial length is (end − start) seconds × 1000,
                // so start 60 and end 90 give 30000 ms. With no freeTrialInfo it is 0.
                Playable(o.optString("url").replace("http://", "https://"), song, trial?.let { (it.optInt("end") - it.optInt("start")) * 1000 } ?: 0)
            }
            MusicPlatform.QQ -> {
                // Sends "0" as the uin when the cookie has none.
                val uin = qqUin(cookie(MusicPlatform.QQ)).ifBlank { "0" }
                val data = qqMusicu("""{"req_0":{"module":"vkey.GetVkeyServer","method":"CgiGetVkey","param":{"guid":"1429839143","songmid":["${song.playId}"],"songtype":[0],"uin":"$uin","loginflag":1,"platform":"20"}}}""")
                    ?.optJSONObject("req_0")?.optJSONObject("data")
                val purl = data?.optJSONArray("midurlinfo")?.optJSONObject(0)?.optString("purl").orEmpty()
                // The full URL is the first sip host followed by purl. A blank purl means no
                // playable URL.
                if (purl.isBlank()) null else Playable(data!!.optJSONArray("sip")?.optString(0).orEmpty() + purl, song)
            }
        }
    }.getOrNull()

    /** 网易云歌词用 lyricFromSong，QQ 用 songmid 取（nobase64=1 直接给 LRC）；失败为空串。 */
    suspend fun fetchLyricRaw(song: MusicSong): String = when (song.platform) {
        MusicPlatform.NETEASE -> lyricFromSong(song)
        MusicPlatform.QQ -> runCatching {
            // Any request or parse failure gives "".
            qqJson("https://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg?songmid=${song.playId}&format=json&nobase64=1", "").optString("lyric")
        }.getOrDefault("")
    }

    /** 网易云歌曲（playId）的 LRC 歌词。 */
    suspend fun lyricFromSong(song: MusicSong): String = runCatching {
        // Any failure gives "". A missing lrc block also gives "".
        neteaseJson("/api/song/lyric?id=${song.playId}&lv=-1&kv=-1&tv=-1", "").optJSONObject("lrc")?.optString("lyric").orEmpty()
    }.getOrDefault("")

    private val neteaseHeaders = mapOf("Referer" to "https://music.163.com/")
    private val qqHeaders = mapOf("Referer" to "https://y.qq.com/")

    /** 网易云接口（带登录 Cookie）的 JSON；请求失败抛出 failure（界面直接显示）。 */
    private suspend fun neteaseJson(path: String, failure: String): JSONObject =
        httpGet("https://music.163.com$path", neteaseHeaders, cookie(MusicPlatform.NETEASE))?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: throw IllegalStateException(failure)

    /**
     * A non-2xx response, a network error or a non-JSON body all throw IllegalStateException with
     * the failure text.
     */
    private suspend fun qqJson(url: String, failure: String): JSONObject =
        httpGet(url, qqHeaders, cookie(MusicPlatform.QQ))?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: throw IllegalStateException(failure)

    /** QQ 的 musicu.fcg 统一接口。 */
    private suspend fun qqMusicu(data: String): JSONObject? =
        httpGet("https://u.y.qq.com/cgi-bin/musicu.fcg?format=json&data=" + URLEncoder.encode(data, "UTF-8"), qqHeaders, cookie(MusicPlatform.QQ))
            ?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** 网易云歌曲 JSON（搜索的 artists/album/duration 或详情的 ar/al/dt）。 */
    private fun neteaseSong(o: JSONObject): MusicSong {
        // Accepts both the short detail keys and the long search keys.
        val ar = o.optJSONArray("ar") ?: o.optJSONArray("artists")
        val al = o.optJSONObject("al") ?: o.optJSONObject("album")
        // The id becomes "ne_<numeric id>". The duration is read from "dt", else "duration", else
        // 0.
        return MusicSong("ne_" + o.optLong("id"), MusicPlatform.NETEASE, o.optString("name"),
            (0 until (ar?.length() ?: 0)).joinToString(" / ") { ar!!.optJSONObject(it)?.optString("name").orEmpty() },
            al?.optString("name").orEmpty(), coverUrl(al?.optString("picUrl").orEmpty()), o.optInt("dt", o.optInt("duration")),
            o.optLong("id").toString(), neteaseVip(o), albumId = al?.optLong("id")?.takeIf { it > 0 }?.toString().orEmpty())
    }

    /** QQ 歌曲 JSON（songmid / songname / singer / albumname / albummid / interval / pay）。 */
    private fun qqSong(o: JSONObject): MusicSong {
        // Singer names are joined with " / ".
        val singer = o.optJSONArray("singer")
        val albumMid = o.optString("albummid")
        // The id becomes "qq_<songmid>", and the interval in seconds becomes milliseconds. The
        // cover is built from albummid and left blank without it.
        return MusicSong("qq_" + o.optString("songmid"), MusicPlatform.QQ, o.optString("songname"),
            (0 until (singer?.length() ?: 0)).joinToString(" / ") { singer!!.optJSONObject(it)?.optString("name").orEmpty() },
            o.optString("albumname"), if (albumMid.isBlank()) "" else "https://y.gtimg.cn/music/photo_new/T002R300x300M000$albumMid.jpg",
            o.optInt("interval") * 1000, o.optString("songmid"), qqVip(o), albumId = albumMid)
    }
    // endregion

    // region accounts
    private var cookies by mutableStateOf<Map<MusicPlatform, String>>(emptyMap())
    /**
     * Profiles are cached per platform and dropped by setCookie, so a new login fetches again.
     */
    var accountProfiles by mutableStateOf<Map<MusicPlatform, MusicAccountProfile>>(emptyMap())
    /**
     * The last profile refresh time per platform, also removed when the cookie changes.
     */
    val profileRefreshAt: MutableMap<MusicPlatform, Long> = ConcurrentHashMap()
    var userPlaylists by mutableStateOf<List<MusicUserPlaylist>>(emptyList())
    var userPlaylistsLoading by mutableStateOf(false)

    /**
     * An unknown platform gives "".
     */
    fun cookie(platform: MusicPlatform): String = cookies[platform].orEmpty()

    /** 登录页拿到的 Cookie；保存后旧的账号资料作废。 */
    fun setCookie(platform: MusicPlatform, cookie: String) {
        // The cookie is trimmed once and the same value is kept in memory and in prefs.
        cookies = cookies + (platform to cookie.trim())
        prefs?.edit()?.putString("cookie_" + platform.name, cookie.trim())?.apply()
        // The old profile, refresh time and resolved URLs are all dropped, since they came from
        // the previous login.
        accountProfiles = accountProfiles - platform
        profileRefreshAt.remove(platform)
        playableCache.clear()
    }

    fun clearCookie(platform: MusicPlatform) {
        // Clearing means saving an empty cookie, so the same invalidation runs.
        setCookie(platform, "")
        if (platform == MusicPlatform.NETEASE) prefs?.edit()?.remove("netease_uid")?.apply()
        // The playlist list is emptied only when the cleared platform is the default one.
        if (platform == defaultPlatform()) userPlaylists = emptyList()
    }

    /**
     * Splits on ';' and matches the trimmed name. "a=1; uid=42; b" gives "42" for uid. A missing
     * name or a part without '=' gives "". A value containing '=' keeps everything after the first
     * '='.
     */
    fun cookieValue(cookie: String, name: String): String =
        cookie.split(';').map { it.trim() }.firstOrNull { it.substringBefore('=').trim() == name }
            ?.substringAfter('=', "")?.trim().orEmpty()

    /** QQ 号：uin / p_uin / wxuin，去掉前缀 o 和前导 0。 */
    fun qqUin(cookie: String): String =
        listOf("uin", "p_uin", "wxuin").map { cookieValue(cookie, it) }.firstOrNull { it.isNotBlank() }
            .orEmpty().trimStart('o', 'O').trimStart('0')

    /** 网易云用户 id：Cookie 里的 uid，否则是资料接口存下的 netease_uid。 */
    fun neteaseUid(): String? =
        cookieValue(cookie(MusicPlatform.NETEASE), "uid").ifBlank { prefs?.getString("netease_uid", "").orEmpty() }.ifBlank { null }

    /**
     * Checks only that the login cookie fields are present, not that they are still valid. QQ
     * needs a uin plus either of two key fields.
     */
    fun isLoggedIn(platform: MusicPlatform): Boolean {
        val c = cookie(platform)
        return when (platform) {
            MusicPlatform.NETEASE -> cookieValue(c, "MUSIC_U").isNotBlank()
            MusicPlatform.QQ -> qqUin(c).isNotBlank() && (cookieValue(c, "qqmusic_key").isNotBlank() || cookieValue(c, "qm_keyst").isNotBlank())
        }
    }

    /**
     * False until a profile with VIP has been loaded for that platform.
     */
    fun isVip(platform: MusicPlatform): Boolean = accountProfiles[platform]?.vip == true

    suspend fun loadAccountProfile(platform: MusicPlatform, force: Boolean = false): MusicAccountProfile =
        com.prinenia.app.data.loadAccountProfile(platform, force)

    suspend fun refreshUserPlaylists(): List<MusicUserPlaylist> = refreshUserPlaylistsBody()

    suspend fun createPlaylist(platform: MusicPlatform, name: String): String = com.prinenia.app.data.createPlaylist(name, platform)

    suspend fun deletePlaylist(playlist: MusicUserPlaylist): String = com.prinenia.app.data.deletePlaylist(playlist)

    /**
     * Any exception from loading is returned inside the Result instead of being thrown.
     */
    suspend fun loadUserPlaylist(playlist: MusicUserPlaylist): Result<List<MusicSong>> = runCatching { playlistSongsBody(playlist) }
    // endregion

    // region favourites
    var favorites by mutableStateOf<List<MusicSong>>(emptyList())
    /**
     * Holds the text of the last cloud sync result. clearFavoriteSyncNotice empties it.
     */
    var favoriteSyncNotice by mutableStateOf("")

    /**
     * Includes the platform, so equal ids from different platforms stay distinct.
     */
    fun favoriteKey(song: MusicSong): String = song.platform.name + ":" + song.id

    fun isFavorite(song: MusicSong): Boolean = favoriteKey(song).let { key -> favorites.any { favoriteKey(it) == key } }

    /** 本机收藏立即生效并保存，云端同步在后台进行，结果放进 favoriteSyncNotice。返回新的收藏状态。 */
    fun toggleFavorite(song: MusicSong): Boolean {
        // A new favourite goes to the front. Removal drops every entry with the same key.
        val liked = !isFavorite(song)
        favorites = if (liked) listOf(song) + favorites else favorites.filter { favoriteKey(it) != favoriteKey(song) }
        // Saved locally before the cloud sync starts, so the local change stands even if the sync
        // fails.
        persistSongs("favorites", favorites)
        scope.launch { toggleFavoriteNotice(song, liked) }
        return liked
    }

    fun clearFavoriteSyncNotice() { favoriteSyncNotice = "" }

    /**
     * The sync work runs on the IO dispatcher.
     */
    suspend fun syncFavorites(platform: MusicPlatform): String = withContext(Dispatchers.IO) { syncFavoritesFromPlatform(platform) }
    // endregion

    // region offline
    var offlineSongs by mutableStateOf<List<MusicSong>>(emptyList())

    /** 扫描下载目录里的 .muse.json，最新的在前。 */
    fun refreshOffline() {
        // A missing directory or no files gives an empty list. Metadata files that cannot be read
        // or parsed are skipped.
        offlineSongs = offlineDir()?.listFiles { f -> f.name.endsWith(".muse.json") }.orEmpty()
            .sortedWith(RefreshOfflineComparator())
            .mapNotNull { f -> runCatching { MusicSong.fromJson(JSONObject(f.readText())) }.getOrNull() }
    }

    /** 删除音频、.muse.json 和缓存封面；返回给界面的提示。 */
    fun deleteOffline(song: MusicSong): String {
        val audio = File(song.localPath)
        // Only the audio file's deletion decides the message. The sidecar files are removed on a
        // best-effort basis.
        val deleted = audio.delete()
        File(audio.path + ".muse.json").delete()
        File(audio.path + ".cover").delete()
        // Rescans, so the list no longer shows the song.
        refreshOffline()
        return if (deleted) "已删除「${song.name}」" else "删除失败：文件不存在"
    }

    /** 下载和导入的歌都在 music_downloads 下。 */
    fun offlineDir(): File? =
        appContext?.getExternalFilesDir(null)?.let { File(it, "music_downloads") }?.takeIf { it.isDirectory || it.mkdirs() }

    /** 文件名：内容提供方给的显示名，没有时取链接最后一段。 */
    fun queryDisplayName(context: Context, uri: Uri): String? = runCatching {
        // Looks up the provider's display name. A failed query or an empty cursor falls back to
        // the URI's last path segment.
        context.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment

    /** 本地文件按「歌手 - 歌名」取信息。 */
    fun buildLocalSong(file: File): MusicSong {
        // A name like "Artist - Title.mp3" gives artist "Artist" and title "Title". Without " - ",
        // the title is the whole stem and the artist is "".
        val stem = file.nameWithoutExtension
        // The id comes from the file name's hash as an unsigned number, so the same file name
        // always gets the same id.
        return MusicSong("local_" + file.name.hashCode().toUInt(), MusicPlatform.QQ, stem.substringAfter(" - "),
            stem.substringBefore(" - ", ""), localPath = file.absolutePath)
    }

    fun cacheOfflineCover(coverUrl: String, target: File): File? = runCatching {
        // The cover is saved next to the target as "<path>.cover". Any failure returns null.
        File(target.path + ".cover").also { f -> open(coverUrl, emptyMap(), "").inputStream.use { input -> f.outputStream().use { input.copyTo(it) } } }
    }.getOrNull()

    suspend fun downloadSong(song: MusicSong): String = com.prinenia.app.data.downloadSong(song)

    suspend fun importOffline(uri: Uri): String = com.prinenia.app.data.importOffline(uri)
    // endregion

    // region sources
    var musicSources by mutableStateOf<List<MusicSource>>(emptyList())

    /**
     * Each script source is read back. enabled defaults to true when the key is missing.
     */
    private fun readSources(): List<MusicSource> = runCatching {
        val a = JSONArray(prefs?.getString("music_sources", "[]") ?: "[]")
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            fun list(k: String) = o.optJSONArray(k)?.let { l -> (0 until l.length()).map { l.optString(it) } }.orEmpty()
            MusicSource(o.optString("id"), o.optString("name"), o.optString("url"), o.optBoolean("local"), o.optString("version"),
                o.optString("author"), list("platforms"), list("qualities"), o.optLong("verifiedAt"), o.optBoolean("enabled", true))
        }
    }.getOrDefault(emptyList())

    /** 保存音源列表并通知界面（settingsVersion）；缓存的播放地址按新的音源重新解析。 */
    fun persistSources() {
        // The whole list is written back in its current order, which is the order customPlayable
        // tries sources in.
        val a = JSONArray(musicSources.map {
            JSONObject().put("id", it.id).put("name", it.name).put("url", it.url).put("local", it.local).put("version", it.version)
                .put("author", it.author).put("platforms", JSONArray(it.platforms)).put("qualities", JSONArray(it.qualities))
                .put("verifiedAt", it.verifiedAt).put("enabled", it.enabled)
        })
        prefs?.edit()?.putString("music_sources", a.toString())?.apply()
        // Bumping settingsVersion refreshes the settings UI, and clearing the cache forces URLs to
        // be resolved again with the new list.
        settingsVersion++
        playableCache.clear()
    }

    /** 链接先下载脚本再保存，代码直接保存；同一链接再次导入即更新，导入时校验。done 收到是否拿到了音源脚本。 */
    fun addMusicSource(name: String, payload: String, isCode: Boolean, done: (Boolean) -> Unit = {}) {
        // Code, or any payload not starting with "http", is saved directly as a local source.
        // done(true) is called without checking looksLikeSource.
        if (isCode || !payload.startsWith("http")) {
            saveSource(name, "", payload)
            done(true)
        } else scope.launch {
            // Downloads the script, strips a leading BOM, and rejects HTML or text without
            // EVENT_NAMES.
            val code = httpGet(payload)?.trim()?.removePrefix("\uFEFF")?.takeIf { looksLikeSource(it) }
            code?.let { saveSource(name, payload, it) }
            // done runs on the main scope after the download, with false when nothing usable came
            // back.
            done(code != null)
        }
    }

    /**
     * appContext!! means source files can only be used after init.
     */
    private fun sourceFile(id: String) = File(appContext!!.filesDir, "music_sources/$id.js")

    private fun saveSource(name: String, url: String, code: String) {
        // Reads header lines such as "@version 1.2" from the script text.
        fun header(tag: String) = Regex("""@$tag[ \t]+(.+)""").find(code)?.groupValues?.get(1)?.trim().orEmpty()
        // The same URL updates the existing entry. Pasted code has a blank URL and always makes a
        // new entry.
        val old = musicSources.firstOrNull { url.isNotBlank() && it.url == url }
        // A new id combines the current time with the list size.
        val id = old?.id ?: "src_${System.currentTimeMillis()}_${musicSources.size}"
        // The script is written before verification, because verified reads it from this file.
        val file = sourceFile(id).apply { parentFile?.mkdirs(); writeText(code) }
        // The old name is kept on update. Local sources store their file path as the URL and are
        // marked local.
        val source = verified(MusicSource(id, old?.name ?: name, url.ifBlank { file.path }, url.isBlank(), header("version"), header("author")))
        musicSources = if (old == null) musicSources + source else musicSources.map { if (it.id == id) source else it }
        persistSources()
    }

    /** 运行脚本：发出 inited 且声明了平台才算通过；通过记下平台、音质和校验时间，不通过则停用。 */
    private fun verified(source: MusicSource): MusicSource {
        // A script that fails to run, or that declares no platforms, ends up disabled.
        val sources = runCatching { MusicSourceScript(sourceFile(source.id).readText()).sources }.getOrNull()
        if (sources == null || sources.length() == 0) return source.copy(enabled = false)
        val keys = sources.keys().asSequence().toList()
        // Gathers the "qualitys" arrays of all declared platforms.
        val qualities = keys.flatMap { k -> sources.optJSONObject(k)?.optJSONArray("qualitys")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty() }
        // Platform codes map to display names, and unknown codes are kept as they are. The verify
        // time is set only on success.
        return source.copy(platforms = keys.map { SOURCE_PLATFORMS[it] ?: it }, qualities = qualities.distinct(), verifiedAt = System.currentTimeMillis())
    }

    /**
     * Maps script platform codes to the names shown for each source.
     */
    private val SOURCE_PLATFORMS = mapOf("wy" to MusicPlatform.NETEASE.short, "tx" to MusicPlatform.QQ.short, "kw" to "酷我", "kg" to "酷狗", "mg" to "咪咕")

    /**
     * Applies the change to the matching id, then saves.
     */
    private fun updateSource(id: String, change: (MusicSource) -> MusicSource) {
        musicSources = musicSources.map { if (it.id == id) change(it) else it }
        persistSources()
    }

    fun removeMusicSource(id: String) {
        musicSources = musicSources.filter { it.id != id }
        // Removes the script file as well as the list entry.
        sourceFile(id).delete()
        persistSources()
    }

    fun setSourceEnabled(id: String, enabled: Boolean) = updateSource(id) { it.copy(enabled = enabled) }

    /**
     * Swaps with the neighbour above or below. An unknown id or a move past either end does
     * nothing.
     */
    fun moveSource(id: String, up: Boolean) {
        val list = musicSources.toMutableList()
        val i = list.indexOfFirst { it.id == id }
        val j = if (up) i - 1 else i + 1
        if (i < 0 || j !in list.indices) return
        // Swap idiom: the old list[j] is read, then list[j] is set to list[i], then list[i] gets
        // the old list[j].
        list[i] = list[j].also { list[j] = list[i] }
        musicSources = list
        persistSources()
    }

    /**
     * Re-enables the source before verifying, so a script that now fails ends up disabled and this
     * returns false.
     */
    fun verifySource(id: String): Boolean {
        updateSource(id) { verified(it.copy(enabled = true)) }
        return musicSources.firstOrNull { it.id == id }?.enabled == true
    }

    /**
     * Returns how many sources passed. Each verification saves the list separately.
     */
    fun verifyAllSources(): Int = musicSources.count { verifySource(it.id) }

    fun renameSource(id: String, newName: String) = updateSource(id) { it.copy(name = newName) }

    /**
     * error throws an IllegalStateException when the download fails. The downloaded text is saved
     * as code, so it skips the URL path.
     */
    suspend fun downloadSource(entry: MusicSourceEntry) =
        addMusicSource(entry.name, fetchSourceCode(entry) ?: error("「${entry.name}」下载失败"), true)

    /**
     * Any read failure gives null.
     */
    suspend fun readTextUri(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
        runCatching { context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } }.getOrNull()
    }

    /**
     * Keeps only the last path part of the display name, with a default file name when it is
     * blank.
     */
    fun fileName(context: Context, uri: Uri): String =
        queryDisplayName(context, uri)?.substringAfterLast('/').orEmpty().ifBlank { "本地音源.js" }

    /** raw.githubusercontent.com/<user>/<repo>/<branch>/<path> 的 jsDelivr 地址；其他链接返回空。 */
    fun jsDelivrUrl(url: String): String {
        // The path after the raw host splits into at most 4 parts. "u/r/main/a/b.js" becomes
        // gh/u/r@main/a/b.js. Fewer than 4 parts, or a non-raw link, gives "".
        val parts = url.substringAfter("raw.githubusercontent.com/", "").split('/', limit = 4)
        return if (parts.size < 4) "" else "https://cdn.jsdelivr.net/gh/${parts[0]}/${parts[1]}@${parts[2]}/${parts[3]}"
    }

    /**
     * HTML pages, which start with '<', are rejected even if they mention EVENT_NAMES.
     */
    fun looksLikeSource(text: String): Boolean = !text.startsWith("<") && text.contains("EVENT_NAMES")

    /** 依次试已启用的自定义音源，出错或没给地址的跳到下一个。 */
    suspend fun customPlayable(song: MusicSong): Playable? = withContext(Dispatchers.IO) {
        // Builds a musicUrl request for the scripts: "wy" for NetEase, otherwise "tx", with the
        // current quality, and the playId, or the id when playId is blank, as songmid.
        val request = JSONObject().put("source", if (song.platform == MusicPlatform.NETEASE) "wy" else "tx").put("action", "musicUrl")
            .put("info", JSONObject().put("type", defaultQuality()).put("musicInfo", JSONObject()
                .put("songmid", song.playId.ifBlank { song.id }).put("name", song.name).put("singer", song.artist)))
        // Tries enabled sources in list order. The first one returning an http URL wins, and
        // script errors count as no URL.
        musicSources.filter { it.enabled }.firstNotNullOfOrNull { source ->
            runCatching { MusicSourceScript(sourceFile(source.id).readText(), request).url }.getOrNull()
                ?.takeIf { it.startsWith("http") }?.let { Playable(it, song) }
        }
    }
    // endregion

    // region settings
    /** 每次改设置加一；界面读它来刷新。 */
    var settingsVersion by mutableIntStateOf(0)
        /**
         * Outside this object it changes only through save or init.
         */
        private set
    var recentQueries by mutableStateOf<List<String>>(emptyList())
        private set

    /**
     * Reading settingsVersion inside the getter registers a Compose read, so callers recompose
     * after any save. Both getters return the default before init.
     */
    private fun setting(key: String, default: Boolean): Boolean { settingsVersion; return prefs?.getBoolean(key, default) ?: default }
    private fun setting(key: String, default: String): String { settingsVersion; return prefs?.getString(key, default) ?: default }
    /**
     * Booleans are stored as booleans, and every other value as its string form.
     */
    private fun save(key: String, value: Any) {
        prefs?.edit()?.apply { if (value is Boolean) putBoolean(key, value) else putString(key, value.toString()) }?.apply()
        settingsVersion++
    }

    /** 默认音质：128k / 320k / flac / flac24bit，取不到自动降级。 */
    fun defaultQuality(): String = setting("default_quality", "320k")
    fun setDefaultQuality(quality: String) = save("default_quality", quality)

    /** 允许与其他应用同时发声（不申请音频焦点）。 */
    fun allowConcurrent(): Boolean = setting("allow_concurrent", false)
    /**
     * Uses the deprecated listener-based focus calls, the same as requestFocus.
     */
    @Suppress("DEPRECATION")
    fun setAllowConcurrent(allow: Boolean) {
        save("allow_concurrent", allow)
        // Allowing concurrent playback gives up focus. Disallowing it while playing takes focus
        // again.
        if (allow) appContext?.getSystemService(AudioManager::class.java)?.abandonAudioFocus(focusListener) else if (isPlaying) requestFocus()
    }

    fun backupNotification(): Boolean = setting("backup_notification", true)
    fun setBackupNotification(enabled: Boolean) {
        save("backup_notification", enabled)
        // The notification is refreshed, so the change shows at once.
        MusicNotificationHelper.update(appContext)
    }

    fun rememberLastSong(): Boolean = setting("remember_last_song", true)
    fun setRememberLastSong(enabled: Boolean) = save("remember_last_song", enabled)

    /** 歌词翻译的目标语言（MyMemory 语言代码）。 */
    fun translationLanguage(): String = setting("translation_language", "zh-CN")
    /**
     * The translation cache and current translations are dropped, since they are in the old
     * language.
     */
    fun setTranslationLanguage(language: String) {
        save("translation_language", language)
        translationCache.clear()
        translations = emptyMap()
    }

    fun customSourceFirst(): Boolean = setting("custom_source_first", false)
    /**
     * The cache is cleared, because the resolver order decides which URL a song gets.
     */
    fun setCustomSourceFirst(first: Boolean) { save("custom_source_first", first); playableCache.clear() }

    fun defaultPlatform(): MusicPlatform =
        runCatching { MusicPlatform.valueOf(setting("default_platform", MusicPlatform.NETEASE.name)) }.getOrDefault(MusicPlatform.NETEASE)
    /**
     * Stored by enum name. An unknown stored name falls back to NetEase in defaultPlatform.
     */
    fun setDefaultPlatform(platform: MusicPlatform) = save("default_platform", platform.name)

    /** 搜索页提交关键词时调用：最新的在前，最多 20 条。 */
    fun addRecentQuery(query: String) {
        // The query is trimmed and blank input is ignored. A repeated query moves to the front, so
        // adding "b" to [a,b,c] gives [b,a,c], capped at 20.
        val q = query.trim()
        if (q.isBlank()) return
        recentQueries = (listOf(q) + recentQueries.filter { it != q }).take(20)
        prefs?.edit()?.putString("recent_queries", JSONArray(recentQueries).toString())?.apply()
    }

    fun clearRecentQueries() {
        recentQueries = emptyList()
        // The key is removed, so init later reads the "[]" default.
        prefs?.edit()?.remove("recent_queries")?.apply()
    }
    // endregion

    // region http
    private const val USER_AGENT = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"

    /**
     * Connect and read timeouts are 10 s and 15 s. The User-Agent is set first, so caller headers
     * can override it, and the Cookie is sent only when non-blank.
     */
    private fun open(url: String, headers: Map<String, String>, cookie: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", USER_AGENT)
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
            if (cookie.isNotBlank()) setRequestProperty("Cookie", cookie)
        }

    /**
     * Any non-2xx response gives null. disconnect always runs, whatever the outcome.
     */
    private fun HttpURLConnection.bodyOrNull(): String? = try {
        if (responseCode !in 200..299) null else inputStream.bufferedReader().use { it.readText() }
    } finally {
        disconnect()
    }

    /** GET，失败（网络错误或非 2xx）返回 null。 */
    suspend fun httpGet(url: String, headers: Map<String, String> = emptyMap(), cookie: String = ""): String? =
        withContext(Dispatchers.IO) { runCatching { open(url, headers, cookie).bodyOrNull() }.getOrNull() }

    /** GET，读到 stopMarker 或 maxChars 个字符为止。 */
    suspend fun httpGetUntil(url: String, stopMarker: String, maxChars: Int): String? = withContext(Dispatchers.IO) {
        runCatching {
            val conn = open(url, emptyMap(), "")
            try {
                // Returning here still runs the finally block, so the connection is always closed.
                if (conn.responseCode !in 200..299) return@runCatching null
                val out = StringBuilder()
                val buf = CharArray(8192)
                conn.inputStream.bufferedReader().use { reader ->
                    while (out.length < maxChars) {
                        val n = reader.read(buf)
                        if (n < 0) break
                        // The search starts stopMarker.length characters before the old end, so a
                        // marker split across two reads is still found. For example, "EN" at 8190
                        // followed by "D" is found from 8187.
                        val from = (out.length - stopMarker.length).coerceAtLeast(0)
                        out.append(buf, 0, n)
                        if (out.indexOf(stopMarker, from) >= 0) break
                    }
                }
                // Trimmed, because the last chunk can push the text past maxChars.
                out.take(maxChars).toString()
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
    }

    /** POST application/x-www-form-urlencoded，失败返回 null。 */
    suspend fun httpPostForm(url: String, form: Map<String, String>, headers: Map<String, String> = emptyMap(), cookie: String = ""): String? =
        withContext(Dispatchers.IO) {
            runCatching {
                // Keys and values are URL-encoded and joined as k=v&k=v.
                val body = form.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }
                open(url, headers, cookie).apply {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    // Writing the body sends the POST, and bodyOrNull then reads the reply and
                    // disconnects.
                    outputStream.use { it.write(body.toByteArray()) }
                }.bodyOrNull()
            }.getOrNull()
        }
    // endregion
}
