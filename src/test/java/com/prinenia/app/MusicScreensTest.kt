package com.prinenia.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.prinenia.app.data.MusicPlatform
import com.prinenia.app.data.MusicRepo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

// The music screens, reached from MainActivity's home screen through AppRoot, against the stand-in servers
// (songs, charts and playlists of stubs/catalogue.tsv).
@RunWith(RobolectricTestRunner::class)
class MusicScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    init { StubServer.start() }

    @Before fun home() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200_000, 0) }
        // The stand-in announces a newer version, so the startup update dialog comes first.
        tap("稍后再说")
        waitFor("飙升榜")
    }

    // Player callbacks and MusicRepo's jobs run on the main looper, which the checks idle.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(node: SemanticsMatcher) = rule.waitUntil(20_000) {
        idle()
        rule.onAllNodes(node).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitFor(text: String) = waitFor(hasText(text, substring = true))

    private fun tap(node: SemanticsMatcher) {
        waitFor(node)
        rule.onAllNodes(node).onFirst().performClick()
    }

    private fun tap(text: String) = tap(hasText(text, substring = true))

    private fun scrollHomeTo(node: SemanticsMatcher) =
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(node)

    private fun scrollHomeTo(text: String) = scrollHomeTo(hasText(text, substring = true))

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    private fun waitPlaying(name: String) = rule.waitUntil(20_000) { idle(); MusicRepo.nowPlaying?.name == name && MusicRepo.isPlaying }

    private fun waitPlayerOpen() = waitFor(hasContentDescription("上一首"))

    private fun play(name: String) = assertNull(runBlocking {
        MusicRepo.playSong(MusicRepo.search(MusicPlatform.NETEASE, name).first { it.name == name })
    })

    @Test
    fun homeShowsChartsPlaylistsAndDiscoverSongsAndPlays() {
        waitFor("夏日午后的民谣")
        // A discover row (the list is shuffled daily) plays its song and then shows as playing.
        val discoverRow = hasText("晴天之后") and hasText("猫友推荐")
        scrollHomeTo(discoverRow)
        rule.onNode(discoverRow).performClick()
        waitPlaying("晴天之后")
        // The mini player that appears under the list may have pushed the row out of view.
        scrollHomeTo(discoverRow)
        rule.onNode(discoverRow and hasContentDescription("正在播放")).assertExists()
        // A recommended playlist opens its sheet with its songs; a song there plays the playlist from it.
        scrollHomeTo("夏日午后的民谣")
        tap("夏日午后的民谣")
        // The sheet's row, not the discover row of the same song (the mini player shows 晴天之后).
        tap(hasText("风筝") and !hasText("猫友推荐"))
        waitPlaying("风筝")
        assertEquals(listOf("晴天之后", "海风", "雨巷", "风筝"), MusicRepo.queue.map { it.name })
    }

    @Test
    fun searchShowsResultsAndRemembersTheQuery() {
        tap("搜索歌曲、歌手、歌单")
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("林夏")
        rule.onAllNodes(hasSetTextAction()).onFirst().performImeAction()
        waitFor("「林夏」的搜索结果")
        tap("海风")
        waitPlaying("海风")
        // Back on the home screen, a fresh search page lists the query under 最近搜索.
        back()
        waitFor("搜索歌曲、歌手、歌单")
        tap("搜索歌曲、歌手、歌单")
        waitFor("最近搜索")
        waitFor("林夏 ×")
    }

    // A tall screen, so the lyrics get room under the cover and controls.
    @Test @Config(qualifiers = "w360dp-h1000dp")
    fun playerShowsLyricsAndSeeksToTappedLine() {
        play("晴天之后")
        // The mini player under the home list opens the player.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("晴天之后") and hasAnyChild(hasContentDescription("播放队列"))).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText("晴天之后") and hasAnyChild(hasContentDescription("播放队列"))).onFirst().performClick()
        waitFor("风吹过街角的书店")
        tap("我把雨伞留在门外")
        assertTrue(MusicRepo.positionMs in 18_900 until 19_900)
    }

    // With 翻译 on, the next song's lyrics are translated too. A tall screen, so the lyrics get room.
    @Test @Config(qualifiers = "w360dp-h1000dp")
    fun translationFollowsTheNextSong() {
        playFromArtistPage("Midnight Train", "Nova Lane")
        waitPlayerOpen()
        tap(hasContentDescription("翻译"))
        waitFor("我们乘坐这午夜列车")
        tap(hasContentDescription("下一首"))
        waitFor("我的心是轻盈")
    }

    @Test
    fun chartOpensAndPlays() {
        rule.onAllNodes(hasText("全部")).onFirst().performClick()
        waitFor("官方榜")
        tap("新歌榜")
        rule.waitUntil(20_000) { MusicRepo.chartSheetSongs.size == 4 }
        tap("播放榜单")
        rule.waitUntil(20_000) { idle(); MusicRepo.isPlaying && MusicRepo.queue.map { it.name }.toSet() == setOf("出发", "Paper Boats", "风筝", "远方的歌") }
        assertTrue(MusicRepo.shuffleMode)
    }

    @Test
    fun chartRowPlayIconPlaysTheChart() {
        rule.onAllNodes(hasText("全部")).onFirst().performClick()
        // The 官方榜 row (it lists the top songs), not the 榜单推荐 card of the same chart.
        val rowIcon = hasContentDescription("播放榜单") and hasAnyAncestor(hasText("飙升榜") and hasText("1. ", substring = true))
        waitFor("官方榜")
        scrollHomeTo(rowIcon)
        tap(rowIcon)
        rule.waitUntil(20_000) { idle(); MusicRepo.isPlaying && MusicRepo.queue.map { it.name }.toSet() == setOf("Midnight Train", "晴天之后", "追光", "星河", "雨巷", "海风") }
    }

    @Test
    fun rankingListsPlayedSongsByCount() {
        // Other tests of this class may have played the song already (MusicRepo is one object per JVM).
        val before = MusicRepo.listeningRanking(weekOnly = true).firstOrNull { it.first.name == "远方的歌" }?.second ?: 0
        play("远方的歌"); play("雨巷"); play("远方的歌")
        scrollHomeTo("听歌排行")
        tap("查看全部")
        tap(hasText("远方的歌") and hasText("${before + 2} 次"))
        waitPlayerOpen()
    }

    @Test
    fun songMenuOpensArtistPageThatListsHotSongsAndPlaysOne() {
        playFromArtistPage("追光", "周行")
        waitPlaying("追光")
        waitPlayerOpen()
        assertEquals(listOf("追光", "出发"), MusicRepo.queue.map { it.name })
    }

    /** Home: a discover row's menu → 查看歌手 → the artist page, where the same song is tapped among the hot songs. */
    private fun playFromArtistPage(song: String, artist: String) {
        scrollHomeTo(hasText(song) and hasText("猫友推荐"))
        rule.onNode(hasContentDescription("更多") and hasAnyAncestor(hasText(song))).performClick()
        tap("查看歌手 $artist")
        waitFor("热门歌曲")
        tap(song)
    }
}
