/*
 * Hosts a web login page for the chosen platform in a WebView. After each page load the client
 * reads the platform's cookies. Once the login cookies are present, it saves the cookie string,
 * reloads the account profile and then calls onDone. The WebView is kept in state so the
 * disposable effect can reach it.
 */
package com.prinenia.app.ui

import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.prinenia.app.data.MusicPlatform
import com.prinenia.app.data.MusicRepo
import kotlinx.coroutines.launch

/** 平台网页登录：页面加载完后查看登录 Cookie，出现即保存、读取账号资料并返回。 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun MusicLoginScreen(platform: MusicPlatform, onBack: () -> Unit, onDone: () -> Unit) {
    // Set from the AndroidView factory and given to MusicLoginWebViewDisposable.
    val webView = remember { mutableStateOf<WebView?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so it is set up once for the life of the screen.
    DisposableEffect(Unit) { MusicLoginWebViewDisposable(webView) }
    // The page to load and the domain whose cookies are checked, chosen for each of the two
    // platforms.
    val (loginUrl, cookieUrl) = when (platform) {
        MusicPlatform.NETEASE -> "https://music.163.com/#/login" to "https://music.163.com"
        MusicPlatform.QQ -> "https://y.qq.com/portal/profile.html" to "https://y.qq.com"
    }
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 20.dp)) {
            ScreenTitle("登录${platform.short}", "在网页中完成登录，成功后自动返回", onBack)
        }
        Spacer(Modifier.height(10.dp))
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    CookieManager.getInstance().setAcceptCookie(true)
                    webViewClient = object : WebViewClient() {
                        // onPageFinished fires for every page and redirect. This flag limits the
                        // save and profile load to one time per client.
                        private var done = false
                        override fun onPageFinished(view: WebView?, url: String?) {
                            // A missing cookie becomes "", so the checks below see blank values.
                            val cookie = CookieManager.getInstance().getCookie(cookieUrl).orEmpty()
                            // Saved only once the platform's login cookie is there, so an unfinished
                            // page never replaces a working login.
                            val loggedIn = when (platform) {
                                MusicPlatform.NETEASE -> MusicRepo.cookieValue(cookie, "MUSIC_U").isNotBlank()
                                // QQ counts as logged in only with a uin plus either of the two
                                // key cookies.
                                MusicPlatform.QQ -> MusicRepo.qqUin(cookie).isNotBlank() &&
                                    (MusicRepo.cookieValue(cookie, "qqmusic_key").isNotBlank() || MusicRepo.cookieValue(cookie, "qm_keyst").isNotBlank())
                            }
                            if (!done && loggedIn) {
                                done = true
                                // Saved before the launch, so the profile load runs with the new
                                // cookie.
                                MusicRepo.setCookie(platform, cookie)
                                // The profile load records the NetEase uid, which home's 我的歌单 needs.
                                scope.launch { MusicRepo.loadAccountProfile(platform, force = true); onDone() }
                            }
                        }
                    }
                    loadUrl(loginUrl)
                    // Stored after loading starts so the disposable can reach this WebView.
                    webView.value = this
                }
            },
            modifier = Modifier.fillMaxSize()
        )
    }
}
