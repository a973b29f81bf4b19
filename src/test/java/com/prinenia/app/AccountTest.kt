package com.prinenia.app

import android.app.DownloadManager
import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.prinenia.app.data.AnnouncementRepo
import com.prinenia.app.data.LocalStore
import com.prinenia.app.data.MusicPlatform
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.ui.MuseAboutScreen
import com.prinenia.app.ui.MuseLicensesScreen
import com.prinenia.app.ui.MuseTheme
import com.prinenia.app.ui.MuseUpdateScreen
import com.prinenia.app.ui.MusicAccountScreen
import com.prinenia.app.ui.MusicAnnouncementListScreen
import com.prinenia.app.ui.MusicLoginScreen
import com.prinenia.app.ui.MusicPlatformAccountScreen
import com.prinenia.app.ui.MusicSettingsScreen
import com.prinenia.app.ui.SettingsScreen
import com.prinenia.app.ui.appBg
import com.prinenia.app.ui.musicBlue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        Class.forName("StubServer").getMethod("start").invoke(null)
        LocalStore.init(context)
        MusicRepo.init(context)
    }

    private fun show(content: @androidx.compose.runtime.Composable () -> Unit) = rule.setContent { MuseTheme(content) }

    private fun <T : View> find(view: View, type: Class<T>): T? =
        if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

    private fun waitForText(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private var page by mutableStateOf("account")

    @Test fun loginShowsProfilePlaylistsAndSyncFillsFavorites() {
        show {
            when (page) {
                "account" -> MusicAccountScreen(onBack = {}, onOpenQq = {}, onOpenNetease = { page = "netease" })
                "login" -> MusicLoginScreen(MusicPlatform.NETEASE, onBack = { page = "netease" }, onDone = { page = "netease" })
                else -> MusicPlatformAccountScreen(MusicPlatform.NETEASE, onBack = { page = "account" }, onLogin = { page = "login" })
            }
        }
        // Only test code makes an account a member (and undoes it for the other tests in this JVM).
        val user = Class.forName("Stubs").getMethod("user", String::class.java).invoke(null, "10001")
        val vip = user.javaClass.getField("vip")
        vip.setBoolean(user, true)
        try { loginAndSync() } finally { vip.setBoolean(user, false) }
    }

    private fun loginAndSync() {
        waitForText("未登录")
        rule.onNodeWithText("网易云音乐").performClick()
        rule.onNodeWithText("登录").performClick()
        rule.waitForIdle()
        // The test plays the sign-in page: the platform sets its cookie, then the page finishes.
        val webView = find(rule.activity.window.decorView, WebView::class.java)!!
        // A page that finishes before sign-in keeps the login page open and saves nothing.
        CookieManager.getInstance().setCookie("https://music.163.com", "__csrf=abc")
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://music.163.com/#/login")
        rule.waitForIdle()
        assertTrue(page == "login" && !MusicRepo.isLoggedIn(MusicPlatform.NETEASE))
        CookieManager.getInstance().setCookie("https://music.163.com", "MUSIC_U=stub-token-10001")
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://music.163.com/")
        waitForText("我喜欢的音乐")
        rule.onNodeWithText("听风的人").assertIsDisplayed()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("通勤路上"))
        assertTrue(MusicRepo.isLoggedIn(MusicPlatform.NETEASE))

        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("同步收藏"))
        rule.onNodeWithText("同步收藏").performClick()
        waitForText("已导入")
        assertTrue(MusicRepo.favorites.any { it.name == "晴天之后" })

        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription("返回"))
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("听风的人").assertIsDisplayed()
        rule.onNodeWithText("黑胶VIP").assertIsDisplayed()
    }

    @Test fun musicSettingsPersistAndShow() {
        show { MusicSettingsScreen(onBack = {}, onOpenAccount = {}, onOpenSource = {}, onOpenOffline = {}) }
        rule.onNodeWithText("默认音质").performClick()
        rule.onNodeWithText("flac").performClick()
        rule.onNodeWithText("flac").assertIsDisplayed()
        assertEquals("flac", MusicRepo.defaultQuality())

        val notify = MusicRepo.backupNotification()
        rule.onNodeWithText("播放通知").performClick()
        assertEquals(!notify, MusicRepo.backupNotification())

        rule.onNodeWithText("翻译语言").performScrollTo().performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("  ja ")
        rule.onNodeWithText("确定").performClick()
        rule.onNodeWithText("ja").assertIsDisplayed()
        assertEquals("ja", MusicRepo.translationLanguage())
    }

    @Test fun appearanceSettingsChangeTheAppAndTheirRows() {
        show { SettingsScreen(onBack = {}, onOpenMusicSettings = {}, onOpenSource = {}, onOpenOffline = {}, onOpenAbout = {}) }
        fun pick(row: String, option: String) {
            rule.onNodeWithText(row).performScrollTo().performClick()
            rule.onNodeWithText(option).performClick()
            rule.onNodeWithText(option).performScrollTo().assertIsDisplayed()
        }
        val bg = appBg
        pick("主题模式", "暗色")
        assertNotEquals(bg, appBg)
        val blue = musicBlue
        pick("主题色", "翡翠绿")
        assertNotEquals(blue, musicBlue)
        pick("页面切换动效", "左右滑动")
        pick("播放器样式", "全屏封面")
        rule.onNodeWithText("字体样式").performScrollTo().performClick()
        rule.onNodeWithText("衬线").performClick()
        rule.onNodeWithText("应用").performClick()
        rule.onNodeWithText("衬线").performScrollTo().assertIsDisplayed()

        val jade = musicBlue
        pick("主题色", "自定义颜色")
        rule.onNodeWithText("自定义色值").performScrollTo().performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("#2E5D9F")
        rule.onNodeWithText("确定").performClick()
        rule.onNodeWithText("#2E5D9F").assertExists()
        assertNotEquals(jade, musicBlue)

        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        sliders[0].performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
        rule.onNodeWithText("12 dp").assertExists()
        assertEquals(12f, LocalStore.getCornerDp())
        sliders[1].performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(1.1f) }
        rule.onNodeWithText("110%").assertExists()

        val badges = LocalStore.hideBadgeNumbers
        rule.onNodeWithText("显示角标数字").performScrollTo().performClick()
        assertEquals(!badges, LocalStore.hideBadgeNumbers)
        rule.onNodeWithText("预测性返回").performScrollTo().performClick()
        assertEquals(false, LocalStore.getPredictiveBack())
    }

    @Test fun updateScreenFindsNewerVersionAndQueuesItsDownload() {
        show { MuseUpdateScreen(onBack = {}) }
        waitForText("发现新版本 2.6.0")
        rule.onNodeWithText("下载更新").performClick()
        rule.onNodeWithText("正在下载", substring = true).assertExists()
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.query(DownloadManager.Query()).use {
            assertTrue(it.moveToFirst())
            assertEquals("https://updates.example/muse/releases/download/MUSE-2.6.0.apk", it.getString(it.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)))
        }
    }

    @Test fun announcementsLoadFromSourceAndFallBackToBundledFile() {
        show { MusicAnnouncementListScreen(onBack = {}, onOpen = {}) }
        waitForText("MUSE 2.6.0 已发布")
        rule.waitUntil { !AnnouncementRepo.loading }
        AnnouncementRepo.saveSourceUrl(context, "https://announcements.example/muse/missing.json")
        rule.onNodeWithContentDescription("刷新公告").performClick()
        waitForText("欢迎使用 MUSE")
        rule.onNodeWithText("当前显示内置公告", substring = true).assertIsDisplayed()
    }

    @Test fun aboutOpensLegalSheetAndLicensesListLibraries() {
        var licenses by mutableStateOf(false)
        show { if (licenses) MuseLicensesScreen(onBack = {}) else MuseAboutScreen(onBack = {}, onUpdate = {}, onLicenses = { licenses = true }) }
        rule.onNodeWithText("隐私政策").performScrollTo().performClick()
        rule.onNodeWithText("不收集个人信息", substring = true).assertIsDisplayed()
        licenses = true
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Mozilla Public License 2.0"))
        rule.onNodeWithText("Rhino").assertIsDisplayed()
    }
}
