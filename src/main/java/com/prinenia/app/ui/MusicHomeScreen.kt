/*
 * Builds the discover home screen: a pull-to-refresh list with the top icon bar, header, section
 * entries and discover songs, and a mini player under it. All screen state lives in remembered
 * MutableState holders in MusicHomeScreen. The item classes and helper functions receive these
 * holders and write them. A sheet or dialog is open while its holder is non-null or true, and
 * dismissing resets it. Loading starts from a LaunchedEffect keyed on the default platform, and
 * the same refresh lambda serves the pull gesture. The helpers at the end launch coroutines in the
 * screen's scope and report play errors through the shared message state or a toast.
 */
package com.prinenia.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinenia.app.data.MusicChart
import com.prinenia.app.data.MusicPlatform
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong
import com.prinenia.app.data.MusicUserPlaylist
import com.prinenia.app.data.fetchRecommendedPlaylists
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Calendar

// 发现页：头部、榜单 / 歌单 / 排行入口、为你推荐，以及它们打开的弹层。
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MusicHomeScreen(
    onBack: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenSettings: () -> Unit,
    onLogin: (MusicPlatform) -> Unit,
    onOpenSearch: (String) -> Unit,
    onOpenArtist: (String) -> Unit,
    onOpenPlayer: () -> Unit,
    onOpenRanking: () -> Unit,
    onOpenCharts: () -> Unit,
    onOpenRecognize: () -> Unit,
    onOpenAnnouncements: () -> Unit,
) {
    // Coroutines for refresh, playback, create and delete run in this scope, so Compose cancels
    // them when the screen leaves the composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Read again on every recomposition. When the default platform changes, the LaunchedEffect
    // below restarts.
    val platform = MusicRepo.defaultPlatform()
    // Null while the default platform has no bound account.
    val playlistPlatform = platform.takeIf { MusicRepo.isLoggedIn(it) }
    // Not remembered, so it is filtered again from MusicRepo.userPlaylists on each recomposition.
    val platformPlaylists = MusicRepo.userPlaylists.filter { it.platform == playlistPlatform }
    // Shared status line: the header shows it, and the refresh, play and section helpers write
    // errors to it.
    val message = remember { mutableStateOf("") }
    val discover = remember { mutableStateOf<List<MusicSong>>(emptyList()) }
    val recommended = remember { mutableStateOf<List<MusicUserPlaylist>>(emptyList()) }
    val charts = remember { mutableStateOf<List<MusicChart>>(emptyList()) }
    val chartsLoading = remember { mutableStateOf(false) }
    // Drives the pull-to-refresh indicator. Only refreshMusicHome receives it; this function never
    // sets it.
    val refreshing = remember { mutableStateOf(false) }
    // A non-null chart opens the chart sheet below, and dismissing that sheet sets this back to
    // null.
    val chartSheet = remember { mutableStateOf<MusicChart?>(null) }
    val showAllPlaylists = remember { mutableStateOf(false) }
    val playlistSheet = remember { mutableStateOf<MusicUserPlaylist?>(null) }
    val playlistSongs = remember { mutableStateOf<List<MusicSong>>(emptyList()) }
    val playlistLoading = remember { mutableStateOf(false) }
    val newPlaylistName = remember { mutableStateOf("") }
    val showCreatePlaylist = remember { mutableStateOf(false) }
    val creatingPlaylist = remember { mutableStateOf(false) }
    // A non-null value shows the delete confirmation dialog. The section item is handed this
    // holder.
    val pendingDeletePlaylist = remember { mutableStateOf<MusicUserPlaylist?>(null) }
    val deletingPlaylist = remember { mutableStateOf(false) }
    val menuSong = remember { mutableStateOf<MusicSong?>(null) }
    val showQueue = remember { mutableStateOf(false) }
    // Remembered with no key, so the greeting and date are computed once while the screen stays
    // composed and do not change across midnight.
    val (greeting, dateText) = remember { homeGreeting() }
    // Marks charts as loading around the shared refresh. Both the first-load effect and the pull
    // gesture call it.
    val refresh: suspend () -> Unit = {
        chartsLoading.value = true
        refreshMusicHome(refreshing, message, platform, discover, recommended, charts)
        chartsLoading.value = false
    }

    // Runs on the first composition and again whenever the platform changes, which cancels the
    // previous run. The user-playlist refresh is launched as a child so it runs alongside
    // refresh(). Its failure is swallowed.
    LaunchedEffect(platform) {
        if (playlistPlatform != null) launch { runCatching { MusicRepo.refreshUserPlaylists() } }
        refresh()
    }

    Column(Modifier.fillMaxSize()) {
        // Each pull launches refresh() in the composition scope, not in the effect.
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = { scope.launch { refresh() } },
            modifier = Modifier.weight(1f),
        ) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp)) {
                item {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        HomeBarIcon(Icons.Filled.Campaign, "公告", onOpenAnnouncements)
                        // The label and action follow the login state. When not logged in, the
                        // default platform is passed to onLogin.
                        HomeBarIcon(Icons.Filled.Person, if (playlistPlatform != null) "账号" else "登录") {
                            if (playlistPlatform != null) onOpenAccount() else onLogin(platform)
                        }
                        HomeBarIcon(Icons.Filled.Settings, "设置", onOpenSettings)
                    }
                }
                item { with(MusicHomeHeaderItem(onOpenSearch, onOpenRecognize, greeting, dateText, message)) { Draw() } }
                item {
                    // Receives most of the state holders. Chart covers, playlist cards and the
                    // create and delete entries open this screen's sheets and dialogs by writing
                    // them.
                    MusicHomeSectionItem(
                        onOpenCharts, charts, scope, onOpenSearch, playlistPlatform, onOpenAccount,
                        platformPlaylists, onOpenRanking, chartsLoading, chartSheet, message, showAllPlaylists,
                        recommended, discover, playlistSheet, playlistSongs, playlistLoading, newPlaylistName,
                        showCreatePlaylist, platform, pendingDeletePlaylist
                    )
                }
                item { with(DiscoverSectionItem(scope, discover, message)) { Draw() } }
                // Built from this composition's discover list, so the item count and the indexes
                // passed to songItem come from the same list.
                val songItem = MusicHomeSongItem(discover.value, scope, menuSong, message)
                items(discover.value.size) { i -> songItem(this, i) }
            }
        }
        // The queue icon sets showQueue to true, which opens the queue sheet below.
        MusicMiniPlayer(onOpenPlayer) { setShowQueue(showQueue, true) }
    }

    chartSheet.value?.let { chart ->
        ModalBottomSheet(onDismissRequest = { chartSheet.value = null }, containerColor = cardWhite) {
            // loadChart (started by the chart cover) fills chartSheetSongs.
            val songs = MusicRepo.chartSheetSongs
            // The count comes from chartSheetSongs, so it reads "0 首" until songs arrive.
            SheetTitle(chart.name, "${songs.size} 首")
            // With no songs, a non-null empty text shows the placeholder. The let returns Unit, so
            // the elvis runs only when the text is null and shows the loading row.
            if (songs.isEmpty()) MusicRepo.chartSheetEmptyText?.let { SkeletonEmptyPlaceholder(it) } ?: MusicLoadingRow()
            val sheetItem = MusicChartSheetItem(songs)
            LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
                items(songs.size, contentType = MusicChartSheetContentType(MusicChartSheetNullContentType, songs)) { i ->
                    with(sheetItem) { Content(i) }
                }
            }
        }
    }
    playlistSheet.value?.let { playlist ->
        ModalBottomSheet(onDismissRequest = { playlistSheet.value = null }, containerColor = cardWhite) {
            // Uses the playlist's own count, not the loaded list, so the number is visible before
            // the songs load.
            SheetTitle(playlist.name, "${playlist.count} 首")
            if (playlistLoading.value) MusicLoadingRow()
            val songs = playlistSongs.value
            // A tap passes the sheet's song state and index i to playAt, with a no-op third
            // argument.
            val sheetItem = PlaylistSongsSheetItem(songs) { i -> playAt(scope, playlistSongs, {}, i) }
            LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
                items(songs.size, contentType = PlaylistSongsSheetContentType(songs)) { i ->
                    sheetItem(this, i)
                }
            }
        }
    }
    // Lists every recommended playlist. Each row gets the playlist-sheet holders, so picking one
    // can open the playlist sheet.
    if (showAllPlaylists.value) {
        ModalBottomSheet(onDismissRequest = { setShowAllPlaylists(showAllPlaylists, false) }, containerColor = cardWhite) {
            SheetTitle("推荐歌单", "${recommended.value.size} 个")
            LazyColumn(contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
                val row = PlaylistItemContent(recommended.value, scope, showAllPlaylists, playlistSheet, playlistSongs, playlistLoading)
                items(recommended.value.size) { i -> row(this, i) }
            }
        }
    }
    if (showQueue.value) {
        ModalBottomSheet(onDismissRequest = { setShowQueue(showQueue, false) }, containerColor = cardWhite) {
            MusicHomeQueueSheet(scope, onOpenAccount, showQueue, message)(this)
        }
    }
    // The song menu shows while menuSong is set, and its dismiss callback clears it.
    menuSong.value?.let { song ->
        MusicSongMenu(song, scope, message, { menuSong.value = null }, onOpenArtist)
    }
    // Also requires a logged-in platform. After a logout the dialog disappears even if
    // showCreatePlaylist is still true. Closing by tapping outside is ignored while a create is
    // running.
    if (showCreatePlaylist.value && playlistPlatform != null) {
        AlertDialog(
            onDismissRequest = { if (!creatingPlaylist.value) showCreatePlaylist.value = false },
            confirmButton = {
                TextButton({
                    // Ignores taps while a create is running and names that are empty or only
                    // spaces, such as "  ". The flag is set before launching, so a second tap in
                    // the same frame is rejected.
                    if (!creatingPlaylist.value && newPlaylistName.value.isNotBlank()) {
                        creatingPlaylist.value = true
                        scope.launch { createPlaylistFromHome(playlistPlatform, context, newPlaylistName, creatingPlaylist, showCreatePlaylist) }
                    }
                }) { MusicHomeScreenCreateLabel(creatingPlaylist) }
            },
            dismissButton = { TextButton({ showCreatePlaylist.value = false }) { Text("取消", color = inkMuted) } },
            title = { Text("新建歌单", color = musicTitle, fontWeight = FontWeight.Bold) },
            text = {
                OutlinedTextField(newPlaylistName.value, { newPlaylistName.value = it }, singleLine = true,
                    placeholder = { Text("歌单名称") }, shape = RoundedCornerShape(16.dp))
            },
            shape = RoundedCornerShape(26.dp), containerColor = cardWhite)
    }
    // Closing by tapping outside is ignored while the delete runs, so the dialog stays until
    // deletePlaylistFromHome finishes with it.
    pendingDeletePlaylist.value?.let { playlist ->
        AlertDialog(
            onDismissRequest = { if (!deletingPlaylist.value) pendingDeletePlaylist.value = null },
            confirmButton = {
                TextButton({
                    // Same guard as create: the flag is raised before the launch, so repeated taps
                    // start only one delete.
                    if (!deletingPlaylist.value) {
                        deletingPlaylist.value = true
                        scope.launch { deletePlaylistFromHome(playlist, context, deletingPlaylist, pendingDeletePlaylist) }
                    }
                }) { MusicHomeScreenDeleteLabel(deletingPlaylist) }
            },
            dismissButton = { TextButton({ pendingDeletePlaylist.value = null }) { Text("取消", color = inkMuted) } },
            title = { Text("删除歌单", color = musicTitle, fontWeight = FontWeight.Bold) },
            text = { Text("删除「${playlist.name}」，也会从${playlist.platform.label}删除。", color = inkMuted, fontSize = 12.sp) },
            shape = RoundedCornerShape(26.dp), containerColor = cardWhite)
    }
}

// Greeting by hour of day, and the date as "12月16日 星期三".
private fun homeGreeting(): Pair<String, String> {
    // Uses the device's default time zone and locale.
    val c = Calendar.getInstance()
    val hour = c.get(Calendar.HOUR_OF_DAY)
    // For example, hour 5 gives 夜深了, 11 gives 早上好, 12 gives 下午好 and 18 gives 晚上好.
    val greeting = when {
        hour < 6 -> "夜深了"
        hour < 12 -> "早上好"
        hour < 18 -> "下午好"
        else -> "晚上好"
    }
    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Minus one it indexes the seven-character
    // string, so 1 gives 日 and 4 gives 三.
    val week = "日一二三四五六"[c.get(Calendar.DAY_OF_WEEK) - 1]
    // MONTH is zero-based, so December (11) becomes 12月.
    return greeting to "${c.get(Calendar.MONTH) + 1}月${c.get(Calendar.DAY_OF_MONTH)}日 星期$week"
}

@Composable
private fun HomeBarIcon(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The label serves only as the content description.
    IconButton(onClick) { Icon(icon, label, Modifier.size(22.dp), tint = musicTitle) }
}

@Composable
internal fun SheetTitle(title: String, subtitle: String) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp)) {
        Text(title, color = musicTitle, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(subtitle, color = inkMuted, fontSize = 11.sp)
    }
}

// The bar under the list: the current song opens the player, the icons play/pause and open the queue.
@Composable
internal fun MusicMiniPlayer(onOpenPlayer: () -> Unit, onOpenQueue: () -> Unit) {
    // Draws nothing when no song is playing.
    val song = MusicRepo.nowPlaying ?: return
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(20.dp)).background(cardWhite)
            .clickable(onClick = onOpenPlayer).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MusicCover(song.cover, 40.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(song.name, color = musicTitle, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(song.artist, color = inkMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The icon and description both read MusicRepo.isPlaying, so they switch once the toggle
        // changes that state.
        IconButton({ MusicRepo.togglePlay() }) {
            Icon(if (MusicRepo.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (MusicRepo.isPlaying) "暂停" else "播放", tint = musicBlue)
        }
        IconButton(onOpenQueue) { Icon(Icons.AutoMirrored.Filled.QueueMusic, "播放队列", tint = musicBlue) }
    }
}

// 歌曲菜单：播放、加入队列、下载、查看歌手。
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MusicSongMenu(
    song: MusicSong,
    scope: CoroutineScope,
    message: MutableState<String>,
    onDismiss: () -> Unit,
    onOpenArtist: (String) -> Unit,
) {
    val context = LocalContext.current
    // Remembered inside the menu, so it resets each time the menu opens anew.
    val downloading = remember { mutableStateOf(false) }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = cardWhite) {
        SheetTitle(song.name, song.artist)
        Spacer(Modifier.height(8.dp))
        // The menu closes before playback starts.
        SongMenuRow(Icons.Filled.PlayArrow, "播放") { onDismiss(); SongMenuPlayAction(song, scope, message)() }
        SongMenuRow(Icons.AutoMirrored.Filled.QueueMusic, "加入播放队列") {
            MusicRepo.addToQueue(song)
            Toast.makeText(context, "已加入播放队列", Toast.LENGTH_SHORT).show()
            onDismiss()
        }
        // While downloading, the row shows a spinner and the tap does nothing.
        SongMenuRow(Icons.Filled.FileDownload, if (downloading.value) "下载中…" else "下载", downloading.value) {
            if (!downloading.value) {
                downloading.value = true
                scope.launch {
                    // The action gets a toast callback, the dismiss callback and the downloading
                    // flag.
                    SongDownloadAction(song, { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }, onDismiss, downloading)()
                }
            }
        }
        SongMenuRow(Icons.Filled.Person, "查看歌手 ${song.artist}") { onDismiss(); onOpenArtist(song.artist) }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun SongMenuRow(icon: ImageVector, label: String, busy: Boolean = false, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 22.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only swaps the icon for a spinner. The row stays clickable, so callers guard repeated
        // taps themselves.
        if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = musicBlue, strokeWidth = 2.dp)
        else Icon(icon, null, Modifier.size(20.dp), tint = musicBlue)
        Spacer(Modifier.width(14.dp))
        Text(label, color = musicTitle, fontSize = 15.sp)
    }
}

fun openPlaylist(
    scope: CoroutineScope,
    playlistSheet: MutableState<MusicUserPlaylist?>,
    playlistSongs: MutableState<List<MusicSong>>,
    playlistLoading: MutableState<Boolean>,
    playlist: MusicUserPlaylist,
) {
    // Same order as the home cards: open the sheet, clear the old songs, then load.
    playlistSheet.value = playlist
    // Cleared first so the previous playlist's songs never show under the new title.
    playlistSongs.value = emptyList()
    playlistLoading.value = true
    scope.launch {
        // On failure the list stays empty and no message is set. The loading flag is cleared
        // either way.
        MusicRepo.loadUserPlaylist(playlist).onSuccess { playlistSongs.value = it }
        playlistLoading.value = false
    }
}

fun setShowAllPlaylists(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun setShowQueue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Plays the song; an error shows as a toast, otherwise the player opens.
fun playSong(scope: CoroutineScope, context: Context, onOpenPlayer: () -> Unit, song: MusicSong) {
    scope.launch {
        // A non-null result is an error text to show. Null means playback started.
        val error = MusicRepo.playSong(song)
        if (error != null) Toast.makeText(context, error, Toast.LENGTH_SHORT).show() else onOpenPlayer()
    }
}

fun playSong(scope: CoroutineScope, message: MutableState<String>, song: MusicSong) {
    scope.play(message, song)
}

// The play result (an error text, or nothing) goes to the message line.
fun CoroutineScope.play(message: MutableState<String>, song: MusicSong) {
    // A successful play writes "", which clears any earlier error.
    launch { message.value = MusicRepo.playSong(song) ?: "" }
}

// Replaces the queue with the songs and plays the first.
fun CoroutineScope.playAll(message: MutableState<String>, songs: List<MusicSong>) {
    // An empty list launches nothing and leaves the message as it was.
    if (songs.isEmpty()) return
    launch { message.value = MusicRepo.replaceQueueAndPlay(songs, 0) ?: "" }
}

// Discover songs, recommended playlists and charts; each failure leaves its list as it was.
suspend fun refreshContent(
    platform: MusicPlatform,
    discover: MutableState<List<MusicSong>>,
    message: MutableState<String>,
    recommended: MutableState<List<MusicUserPlaylist>>,
    charts: MutableState<List<MusicChart>>,
) {
    // The three loads run one after another. Only a discover failure writes a message, using the
    // exception's text or "" when it has none.
    runCatching { MusicRepo.discover(platform) }
        .onSuccess { discover.value = it }.onFailure { message.value = it.message.orEmpty() }
    runCatching { MusicRepo.fetchRecommendedPlaylists() }.onSuccess { recommended.value = it }
    runCatching { MusicRepo.platformCharts(platform) }.onSuccess { charts.value = it }
}

// Names the home section reads for the model fields.
internal val MusicChart.title get() = name
/**
 * The first top song, or the update text when the chart has none.
 */
internal val MusicChart.subtitle get() = topSongs.firstOrNull() ?: update
/**
 * For example, playCount 1200 gives "1200 次播放". Zero or less falls back to the update text.
 */
internal val MusicChart.heat get() = if (playCount > 0) "$playCount 次播放" else update
internal val MusicUserPlaylist.title get() = name
// The "liked songs" list (special 5) cannot be deleted.
internal val MusicUserPlaylist.canDelete get() = special != 5
internal val MusicSong.title get() = name
