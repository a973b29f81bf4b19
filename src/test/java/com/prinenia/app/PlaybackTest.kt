/*
 * Robolectric tests that drive the single MusicRepo object through four local WAV files queued in
 * order, checking playback, queue moves, shuffle, the sleep timer, a members-only preview clip,
 * favourites, ranking, lyric parsing and audio focus. MusicRepo state outlives each test, so setUp
 * resets player, queue, shuffle and timer before queueing the files again. Timers, completions and
 * delayed starts run on the main looper's fake clock, which idle advances. The restart helper
 * clears in-memory prefs and favourites before init, so later assertions see only what init brings
 * back.
 */
package com.prinenia.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.prinenia.app.data.MusicPlatform
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Playback, queue, sleep timer, VIP clip, favourites and ranking through MusicRepo, on local files. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var songs: List<MusicSong>

    @Before
    fun setUp() {
        // Every clip lasts 20 s; no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(20_000, 0) }
        // Restart runs before clearQueue because init can restore the last played song into the
        // queue (see the restart test); clearing afterwards keeps the queue at exactly the four
        // files.
        restart()
        // Releasing and dropping the previous test's player keeps it from finishing or posting
        // callbacks into this test.
        MusicRepo.player?.release()
        MusicRepo.player = null
        MusicRepo.clearQueue()
        MusicRepo.setShuffleMode(false)
        MusicRepo.cancelSleepTimer()
        // Songs get ids local_1 to local_4 and names ending in 1 to 4; the 64 zero bytes only need
        // to exist, since the media-info provider fixes every duration.
        songs = (1..4).map { i ->
            val file = File(context.filesDir, "song$i.wav").apply { writeBytes(ByteArray(64)) }
            MusicSong("local_$i", MusicPlatform.NETEASE, "歌曲$i", "歌手$i", localPath = file.absolutePath)
        }
        // Queue indices 0 to 3 map to songs[0] to songs[3].
        songs.forEach(MusicRepo::addToQueue)
    }

    /** What MainActivity does on a fresh start. */
    private fun restart() {
        MusicRepo.prefs = null
        MusicRepo.favorites = emptyList()
        MusicRepo.init(context)
    }

    /**
     * Runs every main-looper task due within ms of fake time; the default 0 runs only tasks
     * already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun playAt(i: Int) {
        // A null result means playQueueAt accepted the request; the 100 ms idle then lets
        // preparation and start run.
        assertEquals(null, MusicRepo.playQueueAt(i))
        idle(100)
    }

    @Test
    fun queuedSongPlaysAndPostsNotificationThenPauses() {
        // Index 1 is the second file, so the notification title ends in 2.
        playAt(1)
        assertEquals(songs[1], MusicRepo.nowPlaying)
        assertTrue(MusicRepo.isPlaying && MusicRepo.player!!.isPlaying)
        val manager = context.getSystemService(NotificationManager::class.java)
        // single() also checks that only one notification was posted.
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("歌曲2", posted.extras.getString(Notification.EXTRA_TITLE))

        MusicRepo.togglePlay()
        assertFalse(MusicRepo.isPlaying || MusicRepo.player!!.isPlaying)
        // Pausing updates that one notification rather than posting another.
        assertTrue(shadowOf(manager).allNotifications.single().extras.getString(Notification.EXTRA_TEXT)!!.contains("已暂停"))
    }

    @Test
    fun nextPrevInOrderWrapAndCompletionAdvances() {
        playAt(0)
        MusicRepo.playNext(); idle(100)
        assertEquals(songs[1], MusicRepo.nowPlaying)
        MusicRepo.playPrev(); idle(100)
        // Trace: 0, next to 1, prev to 0, prev wraps to 3.
        MusicRepo.playPrev(); idle(100)
        assertEquals(songs[3], MusicRepo.nowPlaying)
        // The 20 s clip ends, and 1.6 s later the next song in the queue starts.
        idle(20_000 + 1_700)
        // Completion of the last queued song wraps back to index 0.
        assertEquals(songs[0], MusicRepo.nowPlaying)
        assertTrue(MusicRepo.isPlaying)
    }

    @Test
    fun shuffleNextPicksAnotherSongAndPrevGoesBack() {
        MusicRepo.setShuffleMode(true)
        playAt(2)
        repeat(5) {
            val before = MusicRepo.nowPlaying
            MusicRepo.playNext(); idle(100)
            // Each round: next must move elsewhere, prev must return to the song before it, and a
            // final next starts the following round from a fresh song.
            assertNotEquals(before, MusicRepo.nowPlaying)
            assertTrue(MusicRepo.nowPlaying in songs)
            MusicRepo.playPrev(); idle(100)
            assertEquals(before, MusicRepo.nowPlaying)
            MusicRepo.playNext(); idle(100)
        }
    }

    @Test
    fun sleepTimerPausesPlayback() {
        playAt(0)
        // Still playing at 30 s but paused by 61 s, consistent with an argument counted in
        // minutes; the 20 s clips advance in between.
        MusicRepo.startSleepTimer(1)
        idle(30_000)
        assertTrue(MusicRepo.isPlaying)
        idle(31_000)
        assertFalse(MusicRepo.isPlaying || MusicRepo.player!!.isPlaying)
        // A fired timer resets its total to 0.
        assertEquals(0, MusicRepo.sleepTimerTotalMs)
        assertEquals("定时关闭：已暂停播放", MusicRepo.playerNotice)
    }

    @Test
    fun vipOnlyClipStopsAtItsLimit() {
        // A member-only NetEase song, played without membership: the stand-in gives a 30 s preview clip.
        Class.forName("StubServer").getMethod("start").invoke(null)
        // A 240 s media length ensures the stop comes from the clip limit, not from the end of the
        // media.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(240_000, 0) }
        val vip = runBlocking { MusicRepo.search(MusicPlatform.NETEASE, "星河") }.first { it.name == "星河" }
        assertTrue(vip.vipOnly)
        MusicRepo.addToQueue(vip)
        MusicRepo.playQueueAt(MusicRepo.queue.indexOf(vip))
        // The stream is fetched over HTTP off the main thread, so this polls up to 200 times in
        // real time, draining the looper each turn.
        for (i in 0 until 200) { if (MusicRepo.isPlaying) break; Thread.sleep(25); idle() }
        assertTrue(MusicRepo.trialPlaying && MusicRepo.isPlaying)
        idle(29_000)
        assertTrue(MusicRepo.isPlaying)
        // Trace: playing at 29 s, stopped by 30.4 s.
        idle(1_400)
        assertFalse(MusicRepo.isPlaying || MusicRepo.player!!.isPlaying)
        // Resuming does not get past the clip either.
        MusicRepo.togglePlay(); idle(400)
        assertFalse(MusicRepo.player!!.isPlaying)
    }

    @Test
    fun favouriteRankingAndLastSongSurviveRestart() {
        // Play counts become songs[0]: 3, songs[1]: 2, songs[2]: 1, and songs[1] is the last song.
        playAt(0); playAt(1); playAt(0); playAt(2); playAt(0); playAt(1)
        // Three seconds of progress give the resume position checked after restart.
        idle(3_000)
        MusicRepo.togglePlay()
        assertTrue(MusicRepo.toggleFavorite(songs[3]))
        idle(100)
        MusicRepo.player?.release()
        MusicRepo.player = null
        restart()
        // The last song comes back alone in the queue and resumes where it was paused.
        assertEquals(listOf(songs[1]), MusicRepo.queue)
        MusicRepo.togglePlay(); idle(100)
        // Allows the 100 ms idle after resuming on top of the 3 s paused position.
        assertTrue(MusicRepo.isPlaying && MusicRepo.player!!.currentPosition in 3_000..3_300)
        assertTrue(MusicRepo.isFavorite(songs[3]))
        assertFalse(MusicRepo.isFavorite(songs[2]))
        // Ranking is ordered by play count, highest first; songs[3] was never played, so it is
        // absent.
        val expected = listOf(songs[0] to 3, songs[1] to 2, songs[2] to 1)
        assertEquals(expected, MusicRepo.listeningRanking(weekOnly = true))
        assertEquals(expected, MusicRepo.listeningRanking(weekOnly = false))
        // false means the favourite was removed, and the next restart shows that removal
        // persisted.
        assertFalse(MusicRepo.toggleFavorite(songs[3]))
        restart()
        assertFalse(MusicRepo.isFavorite(songs[3]))
    }

    @Test
    fun parseLrcSpreadsRepeatedTagsAndSkipsTagLines() {
        val lines = MusicRepo.parseLrc("[ti:歌名]\n[00:12.5]second\n[00:01.20][01:02.345]chorus\n[00:05.00]\n")
        // Trace: the ti tag line is dropped; ".5" becomes 500 ms; two time tags give two entries;
        // an empty line is kept with empty text; 01:02.345 becomes 62,345 ms; output is sorted by
        // time.
        assertEquals(listOf(1_200L to "chorus", 5_000L to "", 12_500L to "second", 62_345L to "chorus"), lines.map { it.timeMs to it.text })
    }

    @Test
    fun otherAppTakingAudioFocusPausesUnlessConcurrentAllowed() {
        val audio = shadowOf(context.getSystemService(android.media.AudioManager::class.java))
        MusicRepo.setAllowConcurrent(true)
        playAt(0)
        // With concurrent playback allowed, no audio-focus request is made.
        assertEquals(null, audio.lastAudioFocusRequest)
        MusicRepo.setAllowConcurrent(false)
        playAt(1)
        // Loss delivered to the listener from the latest focus request must pause both repo and
        // player.
        audio.lastAudioFocusRequest.listener.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS)
        assertFalse(MusicRepo.isPlaying || MusicRepo.player!!.isPlaying)
    }
}
