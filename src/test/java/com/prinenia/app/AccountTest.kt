/*
 * Drives MainActivity through its Compose UI under Robolectric to check NetEase sign-in and
 * favourite sync, the music and appearance settings, the update download, announcements and the
 * legal pages. Every test starts with open(), which waits for the startup update dialog, dismisses
 * it and then taps its entries in the given order, so that order must follow the navigation path.
 * tap() and waitForText() poll the semantics tree for up to ten seconds because screens fill in
 * after asynchronous loads. LocalStore, MusicRepo and AnnouncementRepo keep their state for the
 * whole JVM, so restore() puts back every setting these tests change.
 */
package com.prinenia.app

import android.app.DownloadManager
import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.prinenia.app.data.AnnouncementRepo
import com.prinenia.app.data.AppFontStyle
import com.prinenia.app.data.IconShape
import com.prinenia.app.data.LenientJson
import com.prinenia.app.data.PageTransition
import com.prinenia.app.data.PaletteId
import com.prinenia.app.data.PlayerStyle
import com.prinenia.app.data.ThemeMode
import com.prinenia.app.data.LocalStore
import com.prinenia.app.data.MusicPlatform
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.ui.appBg
import com.prinenia.app.ui.musicBlue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Accounts, settings, about, update and announcements, reached from MainActivity through the app shell against the stand-ins.

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Launches MainActivity before each test and gives the tests both the Compose finders and the
     * activity's window.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter rather than a stored field, so each use asks ApplicationProvider for the current
     * application context.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * JUnit creates the test instance before it applies the rule, so the server is started before
     * MainActivity launches for each test.
     */
    init { StubServer.start() }

    /** LocalStore, MusicRepo and the stand-in outlive the test: undo what these tests change. */
    @After fun restore() {
        // 0xFFB14FA0 is a Long literal; toInt() keeps its low 32 bits, which puts the FF alpha
        // byte in the sign bit as Android colour ints expect.
        LocalStore.setThemeMode(ThemeMode.System); LocalStore.setPalette(PaletteId.Dynamic); LocalStore.setCustomColor(0xFFB14FA0.toInt())
        LocalStore.setCornerDp(24f); LocalStore.setFontStyle(AppFontStyle.Default); LocalStore.setFontScale(1f)
        LocalStore.setPredictiveBack(true); LocalStore.setIconShape(IconShape.Sunny)
        LocalStore.setPageTransition(PageTransition.Fade); LocalStore.setPlayerStyle(PlayerStyle.Card)
        // Undoes musicSettingsPersistAndShow, which stores flac, flips the notification flag and
        // sets the language to ja.
        MusicRepo.setDefaultQuality("320k"); MusicRepo.setBackupNotification(true); MusicRepo.setTranslationLanguage("zh-CN")
        // The cookie is removed, and favourites are cleared both in memory and under the
        // "favorites" key, so a sync in one test leaves no liked songs for the next.
        MusicRepo.clearCookie(MusicPlatform.NETEASE); MusicRepo.favorites = emptyList(); MusicRepo.persistSongs("favorites", emptyList())
        AnnouncementRepo.saveSourceUrl(context, "")
        // Undoes defaultPlatformChoiceTurnsHomeAndChartsToQq, which switches the default to QQ.
        MusicRepo.setDefaultPlatform(MusicPlatform.NETEASE)
    }

    /** Dismisses the startup update dialog (the stand-in announces 2.6.0), then taps each entry (an icon's description or a row's text) like a user. */
    private fun open(vararg entries: String) {
        // The dialog appears only after the update check returns, so the test waits for its
        // dismiss button before pressing it.
        waitForText("稍后再说")
        rule.onNodeWithText("稍后再说").performClick()
        // Each entry waits for its own node, e.g. open("设置", "音乐设置") opens Settings and then its
        // music settings row.
        entries.forEach(::tap)
    }

    private fun tap(entry: String) {
        // Matching text or content description lets one helper reach both labelled rows and
        // icon-only buttons.
        val matcher = hasText(entry) or hasContentDescription(entry)
        // Polls up to 10 000 ms for at least one match; onNode on the next line still fails when
        // more than one node matches.
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        // performScrollTo brings a row below the fold into view before the click.
        rule.onNode(matcher).performScrollTo().performClick()
    }

    /**
     * Depth-first search of the view tree: a view is checked before its children, and children in
     * index order; returns the first instance of type, or null when no view matches.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? =
        if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

    /**
     * substring = true lets a fragment match a longer label, such as the start of a status line.
     */
    private fun waitForText(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The vip flag is reset in finally, so a failing sign-in still leaves a non-member account for
     * the other tests.
     */
    @Test fun loginShowsProfilePlaylistsAndSyncFillsFavorites() {
        // Only test code makes an account a member (and undoes it for the other tests in this JVM).
        Stubs.user("10001").vip = true
        try { loginAndSync() } finally { Stubs.user("10001").vip = false }
    }

    private fun loginAndSync() {
        open("登录")
        // Lets the login screen attach its WebView before find() searches the decor view for it.
        rule.waitForIdle()
        // The test plays the sign-in page: the platform sets its cookie, then the page finishes.
        val webView = find(rule.activity.window.decorView, WebView::class.java)!!
        // A page that finishes before sign-in keeps the login page open and saves nothing.
        CookieManager.getInstance().setCookie("https://music.163.com", "__csrf=abc")
        // shadowOf exposes the WebViewClient the app installed, so onPageFinished is called
        // directly as if the page had loaded.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://music.163.com/#/login")
        rule.waitForIdle()
        rule.onNodeWithText("在网页中完成登录", substring = true).assertIsDisplayed()
        // With only __csrf set, the account must still count as logged out.
        assertFalse(MusicRepo.isLoggedIn(MusicPlatform.NETEASE))
        // The token carries the id 10001, the account the caller made a member.
        CookieManager.getInstance().setCookie("https://music.163.com", "MUSIC_U=stub-token-10001")
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://music.163.com/")
        // Back on home, 我的歌单 lists the account's playlists right away.
        waitForText("听风的人喜欢的音乐")
        // From home, the account entry leads to the NetEase account page, where the profile and
        // playlists load.
        tap("账号")
        tap("网易云音乐")
        waitForText("我喜欢的音乐")
        rule.onNodeWithText("听风的人").assertIsDisplayed()
        // performScrollToNode fails when no node matches, so this scroll also asserts that the
        // second playlist is listed.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("通勤路上"))
        assertTrue(MusicRepo.isLoggedIn(MusicPlatform.NETEASE))

        // The sync button sits lower in the same scrolling list.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("同步收藏"))
        rule.onNodeWithText("同步收藏").performClick()
        waitForText("已导入")
        // Checks MusicRepo itself, since the 已导入 message does not say which songs arrived.
        assertTrue(MusicRepo.favorites.any { it.name == "晴天之后" })

        // The back button is at the top of the scrolled list, so the list is scrolled back to it
        // first.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription("返回"))
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("听风的人").assertIsDisplayed()
        // The membership badge follows the vip flag the caller set before sign-in.
        rule.onNodeWithText("黑胶VIP").assertIsDisplayed()
    }

    @Test fun musicSettingsPersistAndShow() {
        open("设置", "音乐设置")
        rule.onNodeWithText("默认音质").performClick()
        // The first click picks flac in the dialog; the assertion then finds flac shown on the row
        // after the dialog closes.
        rule.onNodeWithText("flac").performClick()
        rule.onNodeWithText("flac").assertIsDisplayed()
        assertEquals("flac", MusicRepo.defaultQuality())

        // Reads the flag first so the check holds whichever state the setting starts in: one click
        // must invert it.
        val notify = MusicRepo.backupNotification()
        rule.onNodeWithText("播放通知").performClick()
        assertEquals(!notify, MusicRepo.backupNotification())

        rule.onNodeWithText("翻译语言").performScrollTo().performClick()
        // Padded input checks trimming: "  ja " must be stored and shown as "ja".
        rule.onNode(hasSetTextAction()).performTextReplacement("  ja ")
        rule.onNodeWithText("确定").performClick()
        rule.onNodeWithText("ja").assertIsDisplayed()
        assertEquals("ja", MusicRepo.translationLanguage())
    }

    @Test fun defaultPlatformChoiceTurnsHomeAndChartsToQq() {
        // Taps Settings, music settings, the default platform row and then the QQ option.
        open("设置", "音乐设置", "默认平台", "QQ 音乐")
        assertEquals(MusicPlatform.QQ, MusicRepo.defaultPlatform())
        // Two back presses: the first leaves music settings, the second leaves Settings and
        // returns home.
        repeat(2) { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
        waitForText("流行指数榜")
        // The first 全部 link on home opens the full chart list, which must now show QQ's charts.
        rule.onAllNodesWithText("全部")[0].performClick()
        waitForText("官方榜")
        rule.onNodeWithText("QQ 音乐").assertIsDisplayed()
        waitForText("流行指数榜")
    }

    @Test fun appearanceSettingsChangeTheAppAndTheirRows() {
        open("设置")
        // Opens a setting row, picks an option, then scrolls to the option's text, now shown on
        // the row, and checks it is displayed.
        fun pick(row: String, option: String) {
            rule.onNodeWithText(row).performScrollTo().performClick()
            rule.onNodeWithText(option).performClick()
            rule.onNodeWithText(option).performScrollTo().assertIsDisplayed()
        }
        // appBg and musicBlue are read before and after a change; a different value shows the
        // theme follows LocalStore.
        val bg = appBg
        pick("主题模式", "暗色")
        assertNotEquals(bg, appBg)
        val blue = musicBlue
        pick("主题色", "翡翠绿")
        assertNotEquals(blue, musicBlue)
        pick("图标形态", "Circle")
        assertEquals(IconShape.Circle, LocalStore.getIconShape())
        pick("页面切换动效", "左右滑动")
        pick("播放器样式", "全屏封面")
        // Font style needs an extra 应用 confirmation, unlike the single-tap pickers above.
        rule.onNodeWithText("字体样式").performScrollTo().performClick()
        rule.onNodeWithText("衬线").performClick()
        rule.onNodeWithText("应用").performClick()
        rule.onNodeWithText("衬线").performScrollTo().assertIsDisplayed()

        // Holds the colour after 翡翠绿, so the custom colour is compared with it and not with the
        // starting colour.
        val jade = musicBlue
        pick("主题色", "自定义颜色")
        rule.onNodeWithText("自定义色值").performScrollTo().performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("#2E5D9F")
        rule.onNodeWithText("确定").performClick()
        rule.onNodeWithText("#2E5D9F").assertExists()
        assertNotEquals(jade, musicBlue)

        // Takes every node with a SetProgress action; the first is treated as the corner slider
        // and the second as font scale, so the sliders' order on the page matters.
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // Progress 12f must show "12 dp" and store 12f as the corner size.
        sliders[0].performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
        rule.onNodeWithText("12 dp").assertExists()
        assertEquals(12f, LocalStore.getCornerDp())
        // Progress 1.1f must show as "110%", the scale times 100.
        sliders[1].performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(1.1f) }
        rule.onNodeWithText("110%").assertExists()

        // restore() leaves predictive back on, so one click must turn it off.
        rule.onNodeWithText("预测性返回").performScrollTo().performClick()
        assertEquals(false, LocalStore.getPredictiveBack())
    }

    @Test fun updateScreenFindsNewerVersionAndQueuesItsDownload() {
        open("设置", "关于 MUSE", "检查更新")
        // The update check must report version 2.6.0 before the download button is shown.
        waitForText("发现新版本 2.6.0")
        rule.onNodeWithText("下载更新").performClick()
        rule.onNodeWithText("正在下载", substring = true).assertExists()
        // Robolectric's DownloadManager keeps enqueued requests, so query() returns the one queued
        // by 下载更新.
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // use closes the cursor; the block returns the download id so the entry can be removed
        // below.
        val id = manager.query(DownloadManager.Query()).use {
            assertTrue(it.moveToFirst())
            assertEquals("https://updates.example/muse/releases/download/MUSE-2.6.0.apk", it.getString(it.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)))
            it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
        }
        // Removing the download (e.g. from the system notification) ends the wait and offers it again.
        manager.remove(id)
        waitForText("重新下载")
    }

    @Test fun announcementsLoadFromSourceAndFallBackToBundledFile() {
        open("公告")
        waitForText("MUSE 2.6.0 已发布")
        // Waits until the first load has finished before the source is changed.
        rule.waitUntil { !AnnouncementRepo.loading }
        // 返回 leaves the announcements, then Settings and its 公告源 row open the source dialog.
        listOf("返回", "设置", "公告源").forEach(::tap)
        // A source expected to fail, so the next visit to 公告 must fall back to the bundled
        // announcements and say so.
        val missing = "https://announcements.example/muse/missing.json"
        rule.onNode(hasSetTextAction()).performTextReplacement(missing)
        rule.onNodeWithText("确定").performClick()
        rule.onNodeWithText(missing).assertIsDisplayed()
        listOf("返回", "公告").forEach(::tap)
        waitForText("欢迎使用 MUSE")
        rule.onNodeWithText("当前显示内置公告", substring = true).assertIsDisplayed()
        // A load cancelled while it fetches (the screen closed) leaves the next load free to fetch.
        runBlocking { launch(start = CoroutineStart.UNDISPATCHED) { AnnouncementRepo.load(context) }.cancel() }
        assertFalse(AnnouncementRepo.loading)
        // Quoted words in prose before the JSON are skipped with the rest of that prose.
        assertEquals(1, LenientJson.arrayOrNull("以下是\"最新\"公告：[{\"title\": \"a\"}]")?.length())
    }

    @Test fun aboutOpensLegalSheetAndLicensesListLibraries() {
        open("设置", "关于 MUSE", "开源许可")
        // Scrolls the license list to a licence lower down, where the Rhino entry must also be
        // visible.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Mozilla Public License 2.0"))
        rule.onNodeWithText("Rhino").assertIsDisplayed()
        // Back to the About page, then its privacy policy opens.
        tap("返回")
        tap("隐私政策")
        rule.onNodeWithText("不收集个人信息", substring = true).assertIsDisplayed()
    }
}
