package com.prinenia.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.prinenia.app.data.MusicPlatform
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.ui.MusicArtistScreen
import com.prinenia.app.ui.MusicChartsScreen
import com.prinenia.app.ui.MusicHomeScreen
import com.prinenia.app.ui.MusicPlayerScreen
import com.prinenia.app.ui.MusicRankingScreen
import com.prinenia.app.ui.MusicSearchScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

// The music screens in MainActivity against the stand-in servers (songs, charts and playlists of stubs/catalogue.tsv).
@RunWith(RobolectricTestRunner::class)
class MusicScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private var playerOpened = false

    @Before fun stubs() {
        StubServer.start()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200_000, 0) }
    }

    private fun waitFor(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) {
        waitFor(text)
        rule.onAllNodesWithText(text, substring = true).onFirst().performClick()
    }

    private fun waitPlaying(name: String) = rule.waitUntil(20_000) { MusicRepo.nowPlaying?.name == name && MusicRepo.isPlaying }

    private fun song(name: String) = runBlocking { MusicRepo.search(MusicPlatform.NETEASE, name) }.first { it.name == name }

    @Test
    fun homeShowsChartsPlaylistsAndDiscoverSongsAndPlays() {
        rule.setContent { MusicHomeScreen({}, {}, {}, {}, {}, {}, { playerOpened = true }, {}, {}, {}, {}) }
        waitFor("飙升榜")
        waitFor("夏日午后的民谣")
        waitFor("猫友推荐")
        // A discover row plays its song and then shows as playing.
        rule.onAllNodesWithText("猫友推荐").onFirst().performClick()
        rule.waitUntil(20_000) { MusicRepo.isPlaying }
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("正在播放").fetchSemanticsNodes().isNotEmpty() }
        // A recommended playlist opens its sheet with its songs; a song there plays the playlist from it.
        tap("夏日午后的民谣")
        tap("风筝")
        waitPlaying("风筝")
        assertEquals(listOf("晴天之后", "海风", "雨巷", "风筝"), MusicRepo.queue.map { it.name })
    }

    @Test
    fun searchShowsResultsAndRemembersTheQuery() {
        var screen by mutableIntStateOf(0)
        rule.setContent { key(screen) { MusicSearchScreen({}, {}, {}, {}, {}, {}, {}, "") } }
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("林夏")
        rule.onAllNodes(hasSetTextAction()).onFirst().performImeAction()
        waitFor("「林夏」的搜索结果")
        tap("海风")
        waitPlaying("海风")
        // A fresh search page lists the query under 最近搜索.
        screen++
        waitFor("最近搜索")
        waitFor("林夏 ×")
    }

    @Test
    fun playerShowsLyricsAndSeeksToTappedLine() {
        runBlocking { MusicRepo.playSong(song("晴天之后")) }
        rule.setContent { MusicPlayerScreen({}, {}) }
        waitFor("风吹过街角的书店")
        tap("我把雨伞留在门外")
        assertEquals(18_900, MusicRepo.positionMs)
    }

    @Test
    fun chartOpensAndPlays() {
        rule.setContent { MusicChartsScreen({}, {}) }
        waitFor("官方榜")
        tap("新歌榜")
        waitFor("Paper Boats")
        tap("播放榜单")
        rule.waitUntil(20_000) { MusicRepo.isPlaying && MusicRepo.queue.map { it.name }.toSet() == setOf("出发", "Paper Boats", "风筝", "远方的歌") }
        assertTrue(MusicRepo.shuffleMode)
    }

    @Test
    fun rankingListsPlayedSongsByCount() {
        val twice = song("远方的歌")
        runBlocking { MusicRepo.playSong(twice); MusicRepo.playSong(song("雨巷")); MusicRepo.playSong(twice) }
        rule.setContent { MusicRankingScreen({}, { playerOpened = true }) }
        waitFor("2 次")
        tap("远方的歌")
        rule.waitUntil(20_000) { playerOpened }
    }

    @Test
    fun artistPageListsHotSongsAndPlaysOne() {
        rule.setContent { MusicArtistScreen("周行", {}, { playerOpened = true }) }
        waitFor("热门歌曲")
        tap("追光")
        waitPlaying("追光")
        assertTrue(playerOpened)
        assertEquals(listOf("追光", "出发"), MusicRepo.queue.map { it.name })
    }
}
