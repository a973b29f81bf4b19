/*
 * Keeps the app's navigation as a back stack of Dest values in Compose state and shows the last
 * entry through AnimatedContent, using the enter and exit pair from transitionOf for the stored
 * PageTransition. Screens push entries through callbacks, and goBack pops one or hands off to
 * onBack at the root. System back uses either PredictiveBackHandler, which shrinks and fades the
 * whole shell while the gesture runs, or a plain BackHandler. Effects that run once at startup
 * sync favorites and check for updates; a newer release sets startupUpdate, which shows a dialog.
 * On wide tablets a side rail replaces the whole stack with fixed root routes.
 */
package com.prinenia.app.ui

import android.content.res.Configuration
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Leaderboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prinenia.app.BuildConfig
import com.prinenia.app.data.LocalStore
import com.prinenia.app.data.MuseUpdateRepo
import com.prinenia.app.data.MusicPlatform
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.PageTransition

/**
 * Slide brings the new page in from a full width to the right (the lambda gets the full width) and
 * moves the old one a quarter width left. On a 1080 px wide screen the new page starts at 1080 and
 * the old one ends at -270. Exits fade in 160 ms, faster than the 220 ms fade-in.
 */
fun transitionOf(type: PageTransition): ContentTransform = when (type) {
    PageTransition.Fade -> fadeIn(tween(220)) togetherWith fadeOut(tween(160))
    PageTransition.Slide ->
        (slideInHorizontally(tween(280)) { it } + fadeIn(tween(220))) togetherWith
            (slideOutHorizontally(tween(280)) { -it / 4 } + fadeOut(tween(160)))
    PageTransition.Scale ->
        (scaleIn(tween(240), initialScale = 0.94f) + fadeIn(tween(240))) togetherWith
            (scaleOut(tween(200), targetScale = 0.94f) + fadeOut(tween(160)))
    // Both pages move only a twelfth of the width here, so a 1080 px wide screen gives a 90 px
    // shift in each direction.
    PageTransition.SharedAxis ->
        (slideInHorizontally(tween(260)) { it / 12 } + fadeIn(tween(260))) togetherWith
            (slideOutHorizontally(tween(260)) { -it / 12 } + fadeOut(tween(200)))
    // No animation at all, so AnimatedContent swaps the pages in a single frame.
    PageTransition.None -> EnterTransition.None togetherWith ExitTransition.None
}

/**
 * A fixed 96 dp column. Each item is highlighted when the current dest has its type, so the rail
 * follows the top of the stack and does not track which item was tapped.
 */
@Composable
private fun TabletNavRail(
    dest: Dest,
    onMusic: () -> Unit,
    onSearch: () -> Unit,
    onCharts: () -> Unit,
    onRecognize: () -> Unit,
    onOffline: () -> Unit,
    onSettings: () -> Unit,
) {
    Column(
        modifier = Modifier
            .width(96.dp)
            .fillMaxHeight()
            .background(appBg)
            .padding(horizontal = 10.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("MUSE", color = musicBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        Spacer(Modifier.size(18.dp))
        TabletRailItem("发现", Icons.Filled.Home, dest is Dest.Music, onMusic)
        TabletRailItem("搜索", Icons.Filled.Search, dest is Dest.MusicSearch, onSearch)
        TabletRailItem("榜单", Icons.Filled.Leaderboard, dest is Dest.MusicCharts, onCharts)
        TabletRailItem("识曲", Icons.Filled.Mic, dest is Dest.MusicRecognize, onRecognize)
        TabletRailItem("离线", Icons.Filled.Download, dest is Dest.MusicOffline, onOffline)
        // The weighted spacer takes the leftover height, which pins the settings item to the
        // bottom of the rail.
        Spacer(Modifier.weight(1f))
        // Settings stays highlighted on its sub-pages too (MusicSettings, About, Update,
        // Licenses), so the rail still shows where the user came from.
        TabletRailItem(
            "设置",
            Icons.Filled.Settings,
            dest is Dest.Settings || dest is Dest.MusicSettings || dest is Dest.About || dest is Dest.Update || dest is Dest.Licenses,
            onSettings
        )
    }
}

/**
 * One flag drives the background, the icon tint, the text color and the text weight together, so a
 * selected item always changes all four at once.
 */
@Composable
private fun TabletRailItem(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable, so the highlight and the ripple follow the
    // rounded shape. Padding comes last, so the whole padded area responds to taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) musicSoftBlue else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The label also serves as the icon's content description.
        Icon(icon, label, Modifier.size(24.dp), tint = if (selected) musicBlue else inkMuted)
        Spacer(Modifier.size(4.dp))
        Text(label, color = if (selected) musicBlue else inkMuted, fontSize = 11.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}

/**
 * onBack is called only when goBack runs while the stack holds a single entry. Neither back
 * handler below is enabled at the root.
 */
@Composable
fun AppRoot(onBack: () -> Unit = {}) = MuseTheme {
    // The stack starts as [Music]. Every pop here checks size > 1, and the rail always sets a
    // non-empty list, so stack.last() always has an entry.
    var stack by remember { mutableStateOf(listOf<Dest>(Dest.Music)) }
    val dest = stack.last()
    val context = LocalContext.current
    // While this is non-null, the update dialog is drawn at the end of AppRoot. The dialog's
    // dismiss callback sets it back to null.
    var startupUpdate by remember { mutableStateOf<MuseUpdateRepo.Info?>(null) }

    // The Unit key runs this once when AppRoot enters composition. runCatching discards any
    // failure from the sync, so startup goes on either way.
    LaunchedEffect(Unit) {
        val platform = MusicRepo.defaultPlatform()
        if (MusicRepo.isLoggedIn(platform)) {
            runCatching { MusicRepo.syncFavorites(platform) }
        }
    }

    // Returns at once when the auto-check setting is off. A failed check becomes null through
    // getOrNull, and then no dialog is shown.
    LaunchedEffect(Unit) {
        if (!LocalStore.autoCheckUpdate) return@LaunchedEffect
        val info = runCatching { MuseUpdateRepo.check() }.getOrNull()
        // The dialog appears only for an ok response that isNewer than the version name and code
        // literals passed here. The state is set on the main thread (see onMain).
        if (info?.ok == true &&
            MuseUpdateRepo.isNewer(info, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toLong())
        ) {
            onMain { startupUpdate = info }
        }
    }

    // The effect is keyed on the notice text, so it runs again whenever that text changes. A blank
    // text shows nothing. A non-blank one shows a short toast and is then cleared in MusicRepo.
    val favoriteNotice = MusicRepo.favoriteSyncNotice
    LaunchedEffect(favoriteNotice) {
        if (favoriteNotice.isNotBlank()) {
            Toast.makeText(context, favoriteNotice, Toast.LENGTH_SHORT).show()
            MusicRepo.clearFavoriteSyncNotice()
        }
    }
    // Reading uiVersion recomposes AppRoot when a setting changes, so the new transition and
    // back mode apply without a restart.
    LocalStore.uiVersion
    // These values are read after uiVersion on each recomposition, so they always reflect the
    // current settings.
    val pageTransition = LocalStore.pageTransition
    val predictiveBack = LocalStore.predictiveBack
    val configuration = LocalConfiguration.current
    val landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // The tablet check uses the smallest width, so it stays the same across rotation. The rail
    // also needs a current width of 840 dp or more. For example, an 800 x 1280 dp tablet has no
    // rail in portrait (800 < 840) and gets one in landscape (1280).
    val tablet = configuration.smallestScreenWidthDp >= 600
    // Only a phone in landscape on the player counts as immersive. On a tablet the player counts
    // as side-by-side, which also hides the rail.
    val immersivePlayer = dest is Dest.MusicPlayer && landscape && !tablet
    val sideBySidePlayer = dest is Dest.MusicPlayer && tablet
    val tabletNav = tablet && configuration.screenWidthDp >= 840 && !sideBySidePlayer

    // 预测性返回：手势期间整个壳做轻微缩放与淡出，松手后再切换页面。
    var backProgress by remember { mutableFloatStateOf(0f) }
    // Predictive back needs the setting, API 33 or later, and no immersive player.
    val usePredictive = predictiveBack &&
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        !immersivePlayer

    // The handler is enabled only when there is an entry to pop. collect suspends until the
    // gesture ends: completion resets the scale and pops one entry, while a cancelled gesture
    // throws into the catch.
    PredictiveBackHandler(enabled = usePredictive && stack.size > 1) { progress ->
        try {
            progress.collect { backProgress = it.progress }
            backProgress = 0f
            // The size is checked again because the stack may have changed while the gesture ran.
            if (stack.size > 1) stack = stack.dropLast(1)
        } catch (e: Throwable) {
            // A cancelled gesture must restore full scale and opacity, or the shell would stay
            // shrunk. The exception is rethrown so the handler still sees the cancellation.
            backProgress = 0f
            throw e
        }
    }
    // This is the fallback when predictive back is off. In the immersive player both handlers are
    // disabled, so a back press there is not handled by this composable.
    BackHandler(enabled = !usePredictive && stack.size > 1 && !immersivePlayer) {
        stack = stack.dropLast(1)
    }

    // Screens get this as their back action. It pops one entry, or at the root hands off to
    // onBack.
    val goBack: () -> Unit = {
        if (stack.size > 1) stack = stack.dropLast(1) else onBack()
    }

    // The player gets a fixed background color, and every other page gets appBg.
    Box(Modifier.fillMaxSize().background(if (dest is Dest.MusicPlayer) Color(0xFF171417) else appBg)) {
        // backProgress is read inside the graphicsLayer block, so gesture updates only redraw the
        // layer. At p = 0.5 the scale is 0.9775 and alpha 0.94; at p = 1 they are 0.955 and 0.88.
        // The player ignores window insets and draws edge to edge, while other pages pad for
        // safeDrawing.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Transparent)
                .graphicsLayer {
                    val p = backProgress.coerceIn(0f, 1f)
                    val s = 1f - 0.045f * p
                    scaleX = s
                    scaleY = s
                    alpha = 1f - 0.12f * p
                }
                .windowInsetsPadding(if (dest is Dest.MusicPlayer) WindowInsets(0, 0, 0, 0) else WindowInsets.safeDrawing),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // The row takes all remaining height and holds the optional rail followed by the page
            // area.
            Row(modifier = Modifier.weight(1f).fillMaxWidth(), verticalAlignment = Alignment.Top) {
            if (tabletNav) {
                // Each rail action replaces the whole stack instead of pushing, so switching
                // sections does not grow the history. Back from any section except Music returns
                // to Music.
                TabletNavRail(
                    dest = dest,
                    onMusic = { stack = listOf(Dest.Music) },
                    onSearch = { stack = listOf(Dest.Music, Dest.MusicSearch()) },
                    onCharts = { stack = listOf(Dest.Music, Dest.MusicCharts) },
                    onRecognize = { stack = listOf(Dest.Music, Dest.MusicRecognize) },
                    onOffline = { stack = listOf(Dest.Music, Dest.MusicOffline) },
                    onSettings = { stack = listOf(Dest.Music, Dest.Settings) },
                )
            }
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                contentAlignment = Alignment.TopCenter,
            ) {
                // On tablets the page is capped at 980 dp wide and centered by TopCenter. The
                // side-by-side player and phones fill the whole area.
                val contentModifier = if (tablet && !sideBySidePlayer) {
                    Modifier.fillMaxHeight().widthIn(max = 980.dp)
                } else {
                    Modifier.fillMaxSize()
                }
                // d is the state being drawn, which is the outgoing page during an exit animation,
                // so the branches read d and not dest. The same transition is used for forward and
                // back navigation.
                AnimatedContent(targetState = dest, modifier = contentModifier, transitionSpec = { transitionOf(pageTransition) }, label = "screen") { d ->
                    when (d) {
                        // Push callbacks append without checking for duplicates. Opening the
                        // player twice leaves two player entries, and each needs its own back
                        // press.
                        Dest.Music -> MusicHomeScreen(
                            onBack = goBack,
                            onOpenAccount = { stack = stack + Dest.MusicAccount },
                            onOpenSettings = { stack = stack + Dest.Settings },
                            onLogin = { p -> stack = stack + Dest.MusicLogin(p) },
                            onOpenSearch = { q -> stack = stack + Dest.MusicSearch(q) },
                            onOpenArtist = { name -> stack = stack + Dest.MusicArtist(name) },
                            onOpenPlayer = { stack = stack + Dest.MusicPlayer },
                            onOpenRanking = { stack = stack + Dest.MusicRanking },
                            onOpenCharts = { stack = stack + Dest.MusicCharts },
                            onOpenRecognize = { stack = stack + Dest.MusicRecognize },
                            onOpenAnnouncements = { stack = stack + Dest.MusicAnnouncements },
                        )
                        is Dest.MusicSearch -> MusicSearchScreen(
                            onBack = goBack,
                            onOpenAccount = { stack = stack + Dest.MusicAccount },
                            onOpenSettings = { stack = stack + Dest.Settings },
                            onOpenPlayer = { stack = stack + Dest.MusicPlayer },
                            onOpenArtists = { stack = stack + Dest.MusicArtists },
                            onOpenArtist = { name -> stack = stack + Dest.MusicArtist(name) },
                            onOpenSinger = { name -> stack = stack + Dest.MusicArtist(name) },
                            initialQuery = d.initialQuery,
                        )
                        Dest.MusicPlayer -> MusicPlayerScreen(
                            onOpenArtist = { name -> stack = stack + Dest.MusicArtist(name) },
                            onBack = goBack)
                        is Dest.MusicArtist -> MusicArtistScreen(
                            artistName = d.name,
                            onBack = goBack,
                            onOpenPlayer = { stack = stack + Dest.MusicPlayer },
                        )
                        // The default platform is read each time this page is composed.
                        Dest.MusicArtists -> MusicArtistsScreen(
                            initialPlatform = MusicRepo.defaultPlatform(),
                            onBack = goBack,
                            onPickArtist = { name -> stack = stack + Dest.MusicArtist(name) },
                        )
                        Dest.MusicRanking -> MusicRankingScreen(onBack = goBack,
                            onOpenPlayer = { stack = stack + Dest.MusicPlayer })
                        Dest.MusicCharts -> MusicChartsScreen(
                            onBack = goBack,
                            onOpenPlayer = { stack = stack + Dest.MusicPlayer },
                        )
                        Dest.MusicRecognize -> MusicRecognizeScreen(
                            onBack = goBack,
                            onOpenPlayer = { stack = stack + Dest.MusicPlayer },
                        )
                        Dest.MusicAnnouncements -> MusicAnnouncementListScreen(
                            onBack = goBack,
                            onOpen = { item -> stack = stack + Dest.MusicAnnouncement(item) },
                        )
                        is Dest.MusicAnnouncement -> MusicAnnouncementDetailScreen(
                            item = d.item,
                            onBack = goBack,
                        )
                        Dest.MusicOffline -> MusicOfflineScreen(onBack = goBack,
                            onOpenPlayer = { stack = stack + Dest.MusicPlayer })
                        Dest.MusicSource -> MusicSourceScreen(onBack = goBack)
                        // The two account buttons push the same platform-account route with
                        // different MusicPlatform values. Login later uses goBack for both its
                        // back and done actions, so finishing a login pops only the login page.
                        Dest.MusicAccount -> MusicAccountScreen(
                            onBack = goBack,
                            onOpenQq = { stack = stack + Dest.MusicPlatformAccount(MusicPlatform.QQ) },
                            onOpenNetease = { stack = stack + Dest.MusicPlatformAccount(MusicPlatform.NETEASE) },
                        )
                        is Dest.MusicPlatformAccount -> MusicPlatformAccountScreen(
                            platform = d.platform,
                            onBack = goBack,
                            onLogin = { stack = stack + Dest.MusicLogin(d.platform) },
                        )
                        is Dest.MusicLogin -> MusicLoginScreen(platform = d.platform, onBack = goBack,
                            onDone = goBack)
                        Dest.MusicSettings -> MusicSettingsScreen(
                            onBack = goBack,
                            onOpenAccount = { stack = stack + Dest.MusicAccount },
                            onOpenSource = { stack = stack + Dest.MusicSource },
                            onOpenOffline = { stack = stack + Dest.MusicOffline },
                        )
                        // Settings and MusicSettings both reach MusicSource and MusicOffline, so
                        // the same page can sit under either parent in the stack.
                        Dest.Settings -> SettingsScreen(
                            onBack = goBack,
                            onOpenMusicSettings = { stack = stack + Dest.MusicSettings },
                            onOpenSource = { stack = stack + Dest.MusicSource },
                            onOpenOffline = { stack = stack + Dest.MusicOffline },
                            onOpenAbout = { stack = stack + Dest.About },
                        )
                        Dest.About -> MuseAboutScreen(
                            onBack = goBack,
                            onUpdate = { stack = stack + Dest.Update },
                            onLicenses = { stack = stack + Dest.Licenses },
                        )
                        Dest.Update -> MuseUpdateScreen(onBack = goBack)
                        Dest.Licenses -> MuseLicensesScreen(onBack = goBack)
                    }
                }
            }
            }
        }
    }

    // The dialog is drawn after the main Box, outside the scaled shell, so back-gesture scaling
    // never affects it.
    startupUpdate?.let { info ->
        MuseUpdateDialog(info) { startupUpdate = null }
    }
}
