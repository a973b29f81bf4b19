package com.prinenia.app

import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.Shadows.shadowOf
import android.os.Looper

// The music screens in MainActivity against the stand-in servers (songs, charts and playlists of stubs/catalogue.tsv).
@RunWith(RobolectricTestRunner::class)
class MusicScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private var playerOpened = false

    @Before fun stubs() {
        StubServer.start()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200_000, 0) }
    }

    // MainActivity has set its content, so the screen replaces it there.
    private fun show(content: @Composable () -> Unit) = rule.runOnUiThread { rule.activity.setContent(content = content) }

    // Player callbacks and MusicRepo's jobs run on the main looper, which the checks idle.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(text: String) = rule.waitUntil(20_000) {
        idle()
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) {
        waitFor(text)
        rule.onAllNodesWithText(text, substring = true).onFirst().performClick()
    }

    private fun waitPlaying(name: String) = rule.waitUntil(20_000) { idle(); MusicRepo.nowPlaying?.name == name && MusicRepo.isPlaying }

    private fun song(name: String) = runBlocking { MusicRepo.search(MusicPlatform.NETEASE, name) }.first { it.name == name }

    @Test
    fun homeShowsChartsPlaylistsAndDiscoverSongsAndPlays() {
        show { MusicHomeScreen({}, {}, {}, {}, {}, {}, { playerOpened = true }, {}, {}, {}, {}) }
        waitFor("飙升榜")
        waitFor("夏日午后的民谣")
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("猫友推荐", substring = true))
        // A discover row plays its song and then shows as playing.
        rule.onAllNodesWithText("猫友推荐").onFirst().performClick()
        rule.waitUntil(20_000) { idle(); MusicRepo.isPlaying }
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("正在播放").fetchSemanticsNodes().isNotEmpty() }
        // A recommended playlist opens its sheet with its songs; a song there plays the playlist from it.
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("夏日午后的民谣"))
        tap("夏日午后的民谣")
        tap("风筝")
        waitPlaying("风筝")
        assertEquals(listOf("晴天之后", "海风", "雨巷", "风筝"), MusicRepo.queue.map { it.name })
    }

    @Test
    fun searchShowsResultsAndRemembersTheQuery() {
        var screen by mutableIntStateOf(0)
        show { key(screen) { MusicSearchScreen({}, {}, {}, {}, {}, {}, {}, "") } }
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

    // A tall screen, so the lyrics get room under the cover and controls.
    @Test @Config(qualifiers = "w360dp-h1000dp")
    fun playerShowsLyricsAndSeeksToTappedLine() {
        runBlocking { MusicRepo.playSong(song("晴天之后")) }
        show { MusicPlayerScreen({}, {}) }
        waitFor("风吹过街角的书店")
        tap("我把雨伞留在门外")
        assertTrue(MusicRepo.positionMs in 18_900 until 19_900)
    }

    @Test
    fun chartOpensAndPlays() {
        show { MusicChartsScreen({}, {}) }
        waitFor("官方榜")
        tap("新歌榜")
        rule.waitUntil(20_000) { MusicRepo.chartSheetSongs.size == 4 }
        tap("播放榜单")
        rule.waitUntil(20_000) { MusicRepo.isPlaying && MusicRepo.queue.map { it.name }.toSet() == setOf("出发", "Paper Boats", "风筝", "远方的歌") }
        assertTrue(MusicRepo.shuffleMode)
    }

    @Test
    fun rankingListsPlayedSongsByCount() {
        val twice = song("远方的歌")
        runBlocking { MusicRepo.playSong(twice); MusicRepo.playSong(song("雨巷")); MusicRepo.playSong(twice) }
        show { MusicRankingScreen({}, { playerOpened = true }) }
        waitFor("2 次")
        tap("远方的歌")
        rule.waitUntil(20_000) { playerOpened }
    }

    @Test
    fun artistPageListsHotSongsAndPlaysOne() {
        show { MusicArtistScreen("周行", {}, { playerOpened = true }) }
        waitFor("热门歌曲")
        tap("追光")
        waitPlaying("追光")
        assertTrue(playerOpened)
        assertEquals(listOf("追光", "出发"), MusicRepo.queue.map { it.name })
    }
}
