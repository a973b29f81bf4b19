/*
 * Compose UI tests that launch MainActivity under Robolectric against the local HTTP handlers
 * StubServer starts, covering custom script sources, offline files and song recognition. MusicRepo
 * is one object for the whole JVM, so setUp dismisses the startup update dialog, reloads prefs,
 * deletes every custom source and empties the playable cache, and tearDown stops playback. Much of
 * the work happens on background threads as well as the main looper, so waitFor alternates
 * fake-clock idling with real sleeps until a condition holds. File and microphone input reach the
 * screens through shadowed activity results, content resolvers and AudioRecord sources.
 */
package com.prinenia.app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.prinenia.app.data.MusicPlatform
import com.prinenia.app.data.MusicRecognitionRepo
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong
import com.prinenia.app.data.fetchSourceLibrary
import com.prinenia.app.ui.SongDownloadAction
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Custom sources, offline music and song recognition from MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SourcesOfflineRecognitionTest {
    /**
     * Launches a fresh MainActivity before each test; the activity property reads it on each
     * access.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val activity get() = rule.activity
    /**
     * One script URL serves both as a link import and, through its fetched text, as code imports.
     */
    private val raw = "https://raw.githubusercontent.com/muse-stub/lx-sources/main/%E7%A4%BA%E4%BE%8B%E9%9F%B3%E6%BA%90%20v1.2.js"
    /**
     * The fixed id keys this song in playableCache.
     */
    private val haifeng = MusicSong("ne_1860002", MusicPlatform.NETEASE, "海风", "林夏", playId = "1860002")

    /**
     * Runs when JUnit builds the instance, before the rule launches MainActivity, so startup
     * requests find the servers running.
     */
    init { StubServer.start() }

    @Before
    fun setUp() {
        // The stand-in announces a newer version, so the startup update dialog comes first.
        waitFor("update dialog") { rule.onAllNodesWithText("稍后再说").fetchSemanticsNodes().isNotEmpty() }
        // Dismisses the update dialog so it does not cover later clicks.
        rule.onNodeWithText("稍后再说").performClick()
        // Every medium reports 3.5 s, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_500, 0) }
        restart()
        // Removes sources saved by earlier tests, so each test starts without custom sources.
        MusicRepo.musicSources.forEach { MusicRepo.removeMusicSource(it.id) }
        // Drops stream URLs resolved by earlier tests, so playSong has to resolve them again.
        MusicRepo.playableCache.clear()
    }

    /** Leaves no playback behind for the next test class (MusicRepo is one object per JVM). */
    @After
    fun tearDown() {
        // Releasing the player and clearing the queue keep playback from leaking into the next
        // test class.
        MusicRepo.player?.release()
        MusicRepo.player = null
        MusicRepo.isPlaying = false
        MusicRepo.clearQueue()
    }

    private fun restart() {
        // With prefs cleared, init has to read persisted state again, as a fresh start would.
        MusicRepo.prefs = null
        MusicRepo.init(activity)
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        // Up to 200 rounds, each with 50 ms of fake main-looper time, a Compose idle wait and 50
        // ms of real sleep for background threads; about 10 s of real time before it fails.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.waitForIdle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out: $what")
    }

    /** Home → settings → the given entry of the settings page. */
    private fun openFromSettings(entry: String) {
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithText(entry).performClick()
    }

    /**
     * The player screen counts as open when any node carries the previous-track content
     * description.
     */
    private fun playerOpen() = rule.onAllNodesWithContentDescription("上一首").fetchSemanticsNodes().isNotEmpty()

    /**
     * Per the calls here, true passes the script text itself, while false (as in the link test)
     * passes a URL to fetch.
     */
    private fun addCode(name: String, code: String) = MusicRepo.addMusicSource(name, code, true)

    @Test
    fun importByLinkCodeAndLibraryReadsHeaderAndScreenListsThem() {
        MusicRepo.addMusicSource("链接音源", raw, false)
        // Link import finishes in the background, so the test waits for the source to appear.
        waitFor("link import") { MusicRepo.musicSources.size == 1 }
        val linked = MusicRepo.musicSources.single()
        assertEquals(listOf("1.2.0", "muse-stub"), listOf(linked.version, linked.author))
        assertEquals(listOf("网易云", "QQ音乐"), linked.platforms)
        assertEquals(listOf("128k", "320k"), linked.qualities)
        // A nonzero verifiedAt shows the imported script was checked on import.
        assertTrue(linked.verifiedAt > 0 && linked.enabled)

        addCode("代码音源", URL(raw).readText())
        val library = runBlocking { MusicRepo.fetchSourceLibrary() }
        assertEquals(listOf("示例音源 v1.0", "示例音源 v1.2"), library.map { it.name })
        runBlocking { MusicRepo.downloadSource(library.first()) }
        // drop(1) skips the link source; the code source (1.2.0) comes next, then the downloaded
        // library entry (1.0.0), appended last.
        assertEquals(listOf("1.2.0", "1.0.0"), MusicRepo.musicSources.drop(1).map { it.version })

        openFromSettings("音源管理")
        // All three sources counted as enabled.
        rule.onNodeWithText("已启用 3 / 3").assertExists()
        rule.onNodeWithText("代码音源").assertExists()
        rule.onNodeWithText("v1.0.0 · muse-stub").assertExists()
    }

    @Test
    fun renameMoveEnableRemoveSurviveRestart() {
        val code = URL(raw).readText()
        listOf("甲", "乙", "丙").forEach { addCode(it, code) }
        val (a, b, c) = MusicRepo.musicSources.map { it.id }
        MusicRepo.renameSource(b, "乙二")
        // Trace: a, b, c; moving c up gives a, c, b; a is already first; disabling a and removing
        // b leaves a (off), c (on).
        MusicRepo.moveSource(c, up = true)
        MusicRepo.moveSource(a, up = true) // already first: no change
        MusicRepo.setSourceEnabled(a, false)
        MusicRepo.removeMusicSource(b)
        restart()
        assertEquals(listOf("甲" to false, "丙" to true), MusicRepo.musicSources.map { it.name to it.enabled })
    }

    @Test
    fun verificationPassesForValidScriptAndFailsForBrokenOne() {
        addCode("好", URL(raw).readText())
        // An unclosed callback, so the script cannot load.
        addCode("坏", "const { on } = globalThis.lx\non('request', () => {")
        // Loads, but declares no platforms.
        addCode("无平台", "globalThis.lx.send('inited', { sources: {} })")
        // Returns how many sources passed; failures get disabled and keep verifiedAt at 0.
        assertEquals(1, MusicRepo.verifyAllSources())
        val (good, broken, empty) = MusicRepo.musicSources
        assertTrue(MusicRepo.verifySource(good.id))
        assertFalse(broken.enabled || empty.enabled)
        assertEquals(0L, broken.verifiedAt)
    }

    @Test
    fun customFirstPlaysThroughSourceAndFailingSourceFallsBackToBuiltIn() {
        MusicRepo.setCustomSourceFirst(true)
        // The first source rejects every request, so the order reaches the second source, whose
        // stream URL lands in the cache.
        addCode("失败音源", "globalThis.lx.on('request', () => Promise.reject(new Error('x')))\nglobalThis.lx.send('inited', { sources: { wy: {} } })")
        addCode("示例", URL(raw).readText())
        assertNull(runBlocking { MusicRepo.playSong(haifeng) })
        // startsWith allows extra text after the stream path.
        assertTrue(MusicRepo.playableCache[haifeng.id]!!.value.url.startsWith("https://sources.example/lx/audio/s2.wav"))

        // Disabling the source drops the stream it gave from the cache.
        MusicRepo.setSourceEnabled(MusicRepo.musicSources[1].id, false)
        // Only the rejecting source remains enabled, so the URL must come from the built-in path.
        assertNull(runBlocking { MusicRepo.playSong(haifeng) })
        val url = MusicRepo.playableCache[haifeng.id]!!.value.url
        assertFalse(url, url.contains("sources.example"))
    }

    @Test
    fun sourceGivesNoUrlForMembersOnlySongSoNonMemberGetsPreviewOrRefusal() {
        MusicRepo.setCustomSourceFirst(true)
        addCode("示例", URL(raw).readText())
        // Destructuring takes the first two platform entries in declaration order.
        val (qq, ne) = MusicPlatform.entries.map { p -> runBlocking { MusicRepo.search(p, "星河") }.first { it.name == "星河" } }
        assertNull(runBlocking { MusicRepo.playSong(ne) })
        // The preview for the second song comes from outside the custom source.
        assertTrue(MusicRepo.trialPlaying && !MusicRepo.playableCache[ne.id]!!.value.url.contains("sources.example"))
        // A non-null result is the refusal message.
        assertEquals("这首歌需要会员，当前音源未提供可播放的试听片段", runBlocking { MusicRepo.playSong(qq) })
    }

    @Test
    fun downloadedSongIsListedPlaysFromItsFileAndDeletes() {
        // The download action must clear this flag when it finishes.
        val downloading = mutableStateOf(true)
        var message = ""
        // SongDownloadAction builds a suspend action; invoking it runs the download and reports
        // through the message callback.
        runBlocking { SongDownloadAction(haifeng, { message = it }, {}, downloading)() }
        val song = MusicRepo.offlineSongs.single()
        val audio = File(song.localPath)
        assertTrue(message, message.startsWith("已下载到") && !downloading.value)
        // Each download leaves a sidecar .muse.json file next to the audio.
        assertTrue(audio.length() > 1000 && File(audio.path + ".muse.json").exists())

        openFromSettings("离线音乐")
        // The row shows artist and platform, separated by a middle dot.
        rule.onNodeWithText("林夏  ·  网易云").assertExists().performClick()
        waitFor("offline play") { MusicRepo.nowPlaying == song }
        // The player's data source is the local file path, not a stream URL.
        assertEquals(DataSource.toDataSource(audio.path), shadowOf(MusicRepo.player).dataSource)

        assertEquals("已删除「海风」", MusicRepo.deleteOffline(song))
        // Deleting removes both the audio and its sidecar.
        assertFalse(audio.exists() || File(audio.path + ".muse.json").exists())
        // Playing opened the player; back on the offline page the list is empty.
        waitFor("player") { playerOpen() }
        // Back from the player returns to the offline page.
        rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("还没有离线音乐").assertExists()
    }

    @Test
    fun importingPickedFilesAddsAudioAndRejectsOtherTypes() {
        openFromSettings("离线音乐")
        // Two audio files named in artist - title form and one text file, each 2000 bytes.
        val files = listOf("林夏 - 海风.wav", "Nova Lane - Midnight Train.mp3", "歌词.txt")
            .map { File(activity.cacheDir, it).apply { writeBytes(ByteArray(2000)) } }
        rule.onNodeWithText("导入").performClick()
        // Several URIs in one ClipData, the way a multi-select picker returns them.
        val clip = ClipData.newRawUri("", Uri.fromFile(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
        pick(Intent().apply { clipData = clip })
        // Waits for both audio imports and for three toasts.
        waitFor("import") { MusicRepo.offlineSongs.size == 2 && ShadowToast.shownToastCount() == 3 }
        assertEquals(setOf("海风", "Midnight Train"), MusicRepo.offlineSongs.map { it.name }.toSet())
        assertEquals("不支持的文件类型：txt", ShadowToast.getTextOfLatestToast())
    }

    private fun pick(data: Intent) {
        // Waiting for idle lets the click launch the picker before its start is read.
        rule.waitForIdle()
        val started = shadowOf(activity).nextStartedActivityForResult
        // Delivers RESULT_OK with the given data as the picker's answer.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    private fun pickForRecognition(bytes: ByteArray) {
        rule.onNodeWithContentDescription("本地音乐识别").performClick()
        pick(Intent().setData(Uri.fromFile(File(activity.cacheDir, "clip.wav").apply { writeBytes(bytes) })))
    }

    @Test
    @Config(qualifiers = "h891dp") // the result card lies below the mic ring
    fun pickedCatalogueAudioIsRecognisedAndItsMatchPlays() {
        rule.onNodeWithContentDescription("听歌识曲").performClick()
        // A picked document, read through the content resolver off the main thread.
        val clip = URL("https://sources.example/lx/audio/s3.wav").readBytes()
        // A content URI answered by the supplier registered below, so reads go through the content
        // resolver.
        val uri = Uri.parse("content://com.prinenia.test/clip.wav")
        var readOnMain: Boolean? = null
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) {
            // Records whether the resolver read ran on the main looper.
            readOnMain = Looper.myLooper() == Looper.getMainLooper()
            clip.inputStream()
        }
        rule.onNodeWithContentDescription("本地音乐识别").performClick()
        pick(Intent().setData(uri))
        // The play button appears only once a match is shown.
        waitFor("recognition") { runCatching { rule.onNodeWithText("播放").assertExists() }.isSuccess }
        // false proves the read happened and ran off the main thread; null would mean the read
        // never happened.
        assertEquals(false, readOnMain)
        rule.onNodeWithText("Midnight Train").assertExists()
        rule.onNodeWithText("播放").performClick()
        waitFor("player") { playerOpen() }
        assertEquals("Midnight Train", MusicRepo.nowPlaying?.name)
    }

    @Test
    fun tinyFileIsRefused() {
        rule.onNodeWithContentDescription("听歌识曲").performClick()
        // 999 bytes must be refused with the unreadable-file text.
        pickForRecognition(ByteArray(999))
        waitFor("refusal") { rule.onAllNodesWithText("无法读取这个音频文件").fetchSemanticsNodes().isNotEmpty() }
    }

    /** Records from the microphone, whose reads `read` fills (samples into the array from the offset, returns the count), until the 10 s limit. */
    private fun listen(read: (ShortArray, Int, Int) -> Int) {
        // Granting the microphone permission up front keeps a permission prompt from interrupting
        // the flow.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Atomic because reads happen on the recorder thread.
        val reads = java.util.concurrent.atomic.AtomicInteger()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // Sleeping 20 ms per read keeps capture close to real time.
                Thread.sleep(20)
                reads.incrementAndGet()
                return read(audioData, offsetInShorts, sizeInShorts)
            }
        })
        rule.onNodeWithContentDescription("听歌识曲").performClick()
        rule.onNodeWithContentDescription("开始听歌识曲").performClick()
        // The recorder thread captures in real time (15 reads hold a whole 3.5 s catalogue song); the screen's 10 s timer runs on the test clock.
        repeat(500) { if (reads.get() < 15) Thread.sleep(20) }
        // Moves the Compose clock past the 10 s limit so recording ends and the clip is sent.
        rule.mainClock.advanceTimeBy(11_000)
    }

    @Test
    fun silenceFromMicrophoneGivesFailureText() {
        // Leaves the buffer untouched but reports it full, so no song audio reaches the recorder.
        listen { _, _, size -> size }
        waitFor("no match") { runCatching { rule.onNodeWithText("没有识别到歌曲").assertExists() }.isSuccess }
        rule.onNodeWithText("识别失败").assertExists()
    }

    @Test
    @Config(qualifiers = "h891dp") // the result card lies below the mic ring
    fun quietCatalogueSongFromMicrophoneIsRecognisedAndItsMatchPlays() {
        // Midnight Train at half level, so the recorder raises its gain before the upload.
        val wav = Stubs.songAudio("s3")
        // Skips the 44-byte WAV header and reads 16-bit little-endian samples.
        val song = ByteBuffer.wrap(wav, 44, wav.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        listen { data, offset, size ->
            val n = minOf(size, song.remaining())
            // Halving each sample makes the clip quieter than the catalogue audio.
            repeat(n) { data[offset + it] = (song.get() / 2).toShort() }
            // Once the song runs out, n is 0 and reads return no samples.
            n
        }
        waitFor("recognition") { runCatching { rule.onNodeWithText("播放").assertExists() }.isSuccess }
        rule.onNodeWithText("Midnight Train").assertExists()
        rule.onNodeWithText("播放").performClick()
        waitFor("player") { playerOpen() }
        assertEquals("Midnight Train", MusicRepo.nowPlaying?.name)
    }

    @Test
    fun savedTokenReplacesBuiltInOne() {
        // With no saved token, the built-in BuildConfig token is the one in effect.
        assertEquals(BuildConfig.AUDD_TOKEN, MusicRecognitionRepo.effectiveToken(activity))
        rule.onNodeWithContentDescription("听歌识曲").performClick()
        rule.onNodeWithContentDescription("设置 AudD Token").performClick()
        rule.onNodeWithText("AudD Token（可留空用内置）").performTextInput("my-token")
        rule.onNodeWithText("保存").performClick()
        assertEquals("my-token", MusicRecognitionRepo.effectiveToken(activity))
        // A saved token also switches off the built-in flag.
        assertFalse(MusicRecognitionRepo.isUsingBuiltInToken(activity))
        assertNotNull(ShadowToast.getTextOfLatestToast())
    }
}
