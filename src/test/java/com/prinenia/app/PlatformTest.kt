/*
 * Calls MusicRepo directly, with no UI, to check search, stream resolution, charts, lyrics,
 * translation, comments, account data and playlist changes on both platforms. setUp() starts the
 * server, drops MusicRepo's prefs and re-inits it, clears every cookie and the playable cache and
 * selects NetEase, so each test starts signed out. signIn() must run before any call that needs an
 * account: it stores both platforms' cookies for account 10001 and then forces a profile load on
 * each. Tests run inside runBlocking so the suspend calls run one after another.
 */
package com.prinenia.app

import androidx.test.core.app.ApplicationProvider
import com.prinenia.app.data.MusicPlatform
import com.prinenia.app.data.MusicPlatform.NETEASE
import com.prinenia.app.data.MusicPlatform.QQ
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong
import com.prinenia.app.data.MusicUserPlaylist
import com.prinenia.app.data.fetchUserProfile
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Search, streams, charts, lyrics, translation, comments, accounts and playlists through MusicRepo against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    @Before
    fun setUp() {
        StubServer.start()
        MusicRepo.prefs = null
        MusicRepo.init(ApplicationProvider.getApplicationContext())
        MusicPlatform.entries.forEach(MusicRepo::clearCookie)
        // Cleared so a stream resolved under another test's account state is not reused.
        MusicRepo.playableCache.clear()
        MusicRepo.setDefaultPlatform(NETEASE)
    }

    /** The login screen's cookies for catalogue user 10001, then the account screen's profile load. */
    private suspend fun signIn() {
        MusicRepo.setCookie(NETEASE, "MUSIC_U=stub-token-10001; __csrf=c1")
        MusicRepo.setCookie(QQ, "uin=o0123456789; qqmusic_key=stub-token-10001")
        // force = true makes each load fetch the profile again; the vip checks below depend on
        // that.
        MusicPlatform.entries.forEach { MusicRepo.loadAccountProfile(it, force = true) }
    }

    /**
     * single() fails unless the search returns exactly one song, so names used here must match
     * only one catalogue entry.
     */
    private suspend fun song(platform: MusicPlatform, name: String): MusicSong = MusicRepo.search(platform, name).single()

    @Test
    fun searchFindsSongsByNameAndByArtistOnBothPlatforms() = runBlocking {
        for (platform in MusicPlatform.entries) {
            val byName = song(platform, "晴天")
            // Name, artist and platform are compared as one list, checked for each platform in
            // turn.
            assertEquals(listOf("晴天之后", "林夏", platform), listOf(byName.name, byName.artist, byName.platform))
            assertTrue(byName.cover.isNotBlank())
            // Searching by artist name finds both of that artist's songs.
            assertEquals(setOf("Midnight Train", "Paper Boats"), MusicRepo.search(platform, "Nova Lane").map { it.name }.toSet())
        }
        assertEquals(listOf("夏日午后的民谣"), MusicRepo.searchPlaylists(NETEASE, "民谣").map { it.name })
    }

    @Test
    fun streamResolvesAndMembersOnlySongGivesNonMembersOnlyTheClip() = runBlocking {
        val free = song(NETEASE, "海风")
        // A free song resolves with trialMs 0, and its URL serves exactly the bytes Stubs holds
        // for that id.
        val playable = MusicRepo.resolvePlayable(free)!!
        assertEquals(0, playable.trialMs)
        assertArrayEquals(Stubs.songAudio(free.id), URL(playable.url).readBytes())
        assertTrue(URL(MusicRepo.directPlayable(song(QQ, "海风"))!!.url).readBytes().isNotEmpty())

        val vip = song(NETEASE, "星河")
        assertTrue(vip.vipOnly)
        // A members-only NetEase song gives a non-member a 30 000 ms clip.
        assertEquals(30_000, MusicRepo.resolvePlayable(vip)!!.trialMs)
        // QQ gives a non-member no stream of a members-only song.
        val qqVip = song(QQ, "星河")
        // Cleared first, so the next check proves that resolvePlayable set the message.
        MusicRepo.playerError = ""
        assertNull(MusicRepo.resolvePlayable(qqVip))
        assertEquals("这首歌需要会员，当前音源未提供可播放的试听片段", MusicRepo.playerError)

        signIn()
        // Set after signIn, so only the forced loads below can see the change; finally resets it
        // for the other tests.
        Stubs.user("10001").vip = true
        try {
            assertTrue(MusicRepo.loadAccountProfile(NETEASE, force = true).vip)
            assertTrue(MusicRepo.isVip(NETEASE))
            // As a member, the NetEase song resolves in full: trialMs drops from 30 000 to 0.
            assertEquals(0, MusicRepo.directPlayable(vip)!!.trialMs)
            assertTrue(MusicRepo.loadAccountProfile(QQ, force = true).vip)
            assertTrue(MusicRepo.directPlayable(qqVip) != null)
        } finally {
            Stubs.user("10001").vip = false
        }
        // After the reset, a forced load must report a non-member again.
        assertTrue(!MusicRepo.loadAccountProfile(NETEASE, force = true).vip)
    }

    @Test
    fun chartsListTheirSongs() = runBlocking {
        val soaring = MusicRepo.platformCharts(NETEASE, forceRefresh = true).first { it.name == "飙升榜" }
        // topSongs holds "name - artist" strings for the chart's first three songs.
        assertEquals(listOf("Midnight Train - Nova Lane", "晴天之后 - 林夏", "追光 - 周行"), soaring.topSongs)
        // loadChart fills chartSheetSongs, read on the next line; getOrThrow turns a failed Result
        // into a test failure.
        MusicRepo.loadChart(soaring).getOrThrow()
        assertEquals(listOf("Midnight Train", "晴天之后", "追光", "星河", "雨巷", "海风"), MusicRepo.chartSheetSongs.map { it.name })
        val qqNew = MusicRepo.platformCharts(QQ, forceRefresh = true).first { it.name == "新歌榜" }
        // The limit 2 cuts the chart to its first two songs.
        assertEquals(listOf("出发", "Paper Boats"), MusicRepo.chartSongs(qqNew, 2).map { it.name })
        assertEquals(3, MusicRepo.discover(QQ).size)
        // Each platform keeps its own daily picks.
        assertEquals(setOf(NETEASE), MusicRepo.discover(NETEASE).map { it.platform }.toSet())
        assertEquals(setOf(QQ), MusicRepo.discover(QQ).map { it.platform }.toSet())
    }

    @Test
    fun lyricsParseInTimeOrderAndTranslate() = runBlocking {
        for (platform in MusicPlatform.entries) {
            val lines = MusicRepo.parseLrc(MusicRepo.fetchLyricRaw(song(platform, "海风")))
            // Lines come back sorted by time in milliseconds, from 1 s up to 40 s.
            assertEquals(listOf(1_000L, 10_000L, 20_000L, 30_000L, 40_000L), lines.map { it.timeMs })
            assertEquals("海风吹过我的心", lines.last().text)
        }
        assertEquals("我们乘坐这午夜列车", MusicRepo.requestTranslation("we ride the midnight train"))
    }

    @Test
    fun commentsAndRepliesParse() = runBlocking {
        // A QQ song's comments come from its NetEase twin.
        val comments = MusicRepo.fetchComments(song(QQ, "晴天之后"))
        assertEquals(listOf("这首歌让我想起了夏天", "循环了一整天"), comments.map { it.content })
        val reply = comments.first().replies.single()
        assertEquals(listOf("小雨", "我也是，夏天的味道"), listOf(reply.user, reply.content))
    }

    @Test
    fun signedInAccountLoadsPlaylistsAndLikedSongs() = runBlocking {
        // Before sign-in, syncing returns the login prompt instead of importing.
        assertEquals("请先登录网易云音乐", MusicRepo.syncFavorites(NETEASE))
        signIn()
        val playlists = MusicRepo.refreshUserPlaylists()
        assertEquals(listOf("听风的人喜欢的音乐", "通勤路上"), playlists.map { it.name })
        assertEquals(listOf("追光", "出发", "Paper Boats"), MusicRepo.loadUserPlaylist(playlists[1]).getOrThrow().map { it.name })
        // Built by hand with id 7202 and a count of 2, so a QQ playlist is loaded without listing
        // it first.
        val qqPlaylist = MusicUserPlaylist("7202", QQ, "周末放松", "", 2)
        assertEquals(listOf("风筝", "晴天之后"), MusicRepo.loadUserPlaylist(qqPlaylist).getOrThrow().map { it.name })
        // Favourites are emptied so the counts after each sync are exact.
        MusicRepo.favorites = emptyList()
        MusicRepo.syncFavorites(NETEASE)
        assertEquals(listOf("晴天之后", "Midnight Train", "雨巷"), MusicRepo.favorites.map { it.name })
        MusicRepo.syncFavorites(QQ)
        // The QQ sync brings the three NetEase favourites up to 5.
        assertEquals(5, MusicRepo.favorites.size)
        val profile = MusicRepo.fetchUserProfile("10001")!!
        assertEquals(listOf("通勤路上"), profile.playlists.map { it.name })
        assertEquals(3, profile.favoriteSongs.size)

        // For each platform: like 风筝, check it is first in that platform's liked list, then unlike
        // it.
        for (platform in MusicPlatform.entries) {
            val kite = song(platform, "风筝")
            assertTrue(if (platform == NETEASE) MusicRepo.syncNeteaseFavorite(kite, true) else MusicRepo.syncQQFavorite(kite, true))
            assertEquals("风筝", (if (platform == NETEASE) MusicRepo.syncNetease() else MusicRepo.syncQQ()).first().name)
            assertTrue(if (platform == NETEASE) MusicRepo.syncNeteaseFavorite(kite, false) else MusicRepo.syncQQFavorite(kite, false))
        }
        // After the unlike, QQ's liked list is back to 2 songs.
        assertEquals(2, MusicRepo.syncQQ().size)
    }

    @Test
    fun creatingAndDeletingPlaylistsChangesTheList() = runBlocking {
        signIn()
        for (platform in MusicPlatform.entries) {
            MusicRepo.setDefaultPlatform(platform)
            // The name is given with spaces; both the message and the list use the trimmed 夜跑, and
            // the message names the platform by its label.
            assertEquals("已创建歌单「夜跑」，并同步到${platform.label}", MusicRepo.createPlaylist(platform, " 夜跑 "))
            // single() also fails if creating left two playlists with that name.
            val created = MusicRepo.userPlaylists.single { it.name == "夜跑" }
            assertEquals("已删除歌单「夜跑」", MusicRepo.deletePlaylist(created))
            assertTrue(MusicRepo.userPlaylists.none { it.name == "夜跑" })
        }
    }

    @Test
    fun failedRequestsGiveTheMessagesTheUiShows() = runBlocking {
        MusicRepo.setCookie(NETEASE, "MUSIC_U=expired")
        // With an expired session, creating a playlist must return the re-login message.
        assertEquals("创建失败，可能登录态已过期，请重新登录后重试", MusicRepo.createPlaylist(NETEASE, "夜跑"))
        assertEquals("登录已失效，请重新登录", MusicRepo.loadAccountProfile(NETEASE, force = true).status)
        signIn()
        val others = MusicUserPlaylist("7004", QQ, "江南雨民谣", "", 3)
        // A QQ playlist the signed-in account does not own must give the delete-failed message.
        assertEquals("删除失败，可能登录态已过期或歌单不允许删除", MusicRepo.deletePlaylist(others))
    }
}
