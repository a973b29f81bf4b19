package com.prinenia.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.prinenia.app.data.MusicRepo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

// The music screens, driven from MainActivity against the stand-in servers (stubs/catalogue.tsv).
@RunWith(RobolectricTestRunner::class)
class MusicScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        @BeforeClass @JvmStatic fun startStubs() {
            StubServer.start()
            ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(200_000, 0) }
        }
    }

    private fun waitFor(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) {
        waitFor(text)
        rule.onAllNodesWithText(text, substring = true).onFirst().performClick()
        rule.waitForIdle()
    }

    private fun playing(name: String) = rule.waitUntil(20_000) { MusicRepo.nowPlaying?.name == name && MusicRepo.isPlaying }

    @Test
    fun homeShowsChartsPlaylistsAndDiscoverSongsAndPlaysOne() {
        waitFor("飙升榜")
        waitFor("夏日午后的民谣")
        waitFor("猫友推荐")
        val song = MusicRepo.queue.firstOrNull() ?: rule.onAllNodesWithText("猫友推荐").fetchSemanticsNodes().let { null }
        // The first discover row plays its song and shows as playing.
        rule.onAllNodesWithText("猫友推荐", substring = true).onFirst().performClick()
        rule.waitUntil(20_000) { MusicRepo.isPlaying && MusicRepo.nowPlaying != null }
        assertTrue(song == null || MusicRepo.nowPlaying != null)
        // A recommended playlist opens its sheet with its songs.
        tap("夏日午后的民谣")
        waitFor("风筝")
        tap("风筝")
        playing("风筝")
    }

    @Test
    fun searchShowsResultsAndRemembersTheQuery() {
        tap("搜索")
        rule.onNode(hasText("搜索歌曲 / 歌手")).performTextInput("林夏")
        rule.onNode(hasText("林夏")).performImeAction()
        waitFor("「林夏」的搜索结果")
        waitFor("晴天之后")
        tap("海风")
        playing("海风")
        rule.onNodeWithContentDescription("返回").performClick()
        tap("搜索")
        waitFor("林夏 ×")
    }

    @Test
    fun playerShowsLyricsAndSeeksToTappedLine() {
        val song = runBlocking { MusicRepo.search(MusicRepo.defaultPlatform(), "晴天之后") }.first()
        runBlocking { MusicRepo.playSong(song) }
        playing("晴天之后")
        tap("晴天之后")
        waitFor("风吹过街角的书店")
        tap("我把雨伞留在门外")
        assertEquals(18_900, MusicRepo.positionMs)
    }

    @Test
    fun chartOpensAndPlays() {
        tap("全部")
        waitFor("官方榜")
        tap("新歌榜")
        waitFor("播放榜单")
        waitFor("Paper Boats")
        tap("播放榜单")
        rule.waitUntil(20_000) { MusicRepo.isPlaying && MusicRepo.queue.size == 4 }
        assertTrue(MusicRepo.shuffleMode)
    }

    @Test
    fun rankingListsPlayedSongsByCount() {
        val songs = runBlocking { MusicRepo.search(MusicRepo.defaultPlatform(), "陈默") }
        runBlocking { songs.forEach { MusicRepo.playSong(it) }; MusicRepo.playSong(songs.last()) }
        tap("查看全部")
        waitFor("2 次")
        tap(songs.last().name)
        playing(songs.last().name)
    }

    @Test
    fun artistPageListsHotSongsAndPlaysOne() {
        tap("搜索")
        rule.onNode(hasText("搜索歌曲 / 歌手")).performTextInput("周行")
        rule.onNode(hasText("周行")).performImeAction()
        waitFor("追光")
        rule.onAllNodesWithContentDescriptionCompat("更多").onFirst().performClick()
        tap("查看歌手")
        waitFor("热门歌曲")
        tap("出发")
        playing("出发")
    }
}
