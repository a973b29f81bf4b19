/*
 * Shows the offline music list with an import button, and routes taps, long presses and picked
 * files to MusicRepo. The composable reads MusicRepo.offlineSongs for its rows, asks the repo to
 * refresh once when it enters composition, and keeps only two pieces of local state: whether an
 * import is running and which song is waiting for delete confirmation. Picked document URIs go
 * through importPickedUris, which copies them one at a time on the IO dispatcher and toasts each
 * result. A tapped row goes through playOfflineSong, which queues the song and opens the player
 * only when playSong returns null; a long press opens a confirmation dialog that calls
 * deleteOffline.
 */
package com.prinenia.app.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The opt-in is needed for combinedClickable, which gives each row both a tap and a long-press
 * action.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MusicOfflineScreen(onBack: () -> Unit, onOpenPlayer: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set only through the callback handed to importPickedUris; while true, the import button
    // shows a spinner and ignores taps.
    var importing by remember { mutableStateOf(false) }
    // A non-null value both marks the song to delete and makes the confirmation dialog appear
    // below; each dialog button sets it back to null.
    var pendingDelete by remember { mutableStateOf<MusicSong?>(null) }
    // Read straight from MusicRepo on each recomposition, so the screen keeps no copy of the list
    // and never edits rows itself.
    val cached = MusicRepo.offlineSongs

    // OpenMultipleDocuments returns an empty list when the user cancels, and that case starts no
    // coroutine.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) scope.launch {
            // The lambda writes into the remembered state, so the button label and spinner follow
            // the import started in this composable's scope.
            importPickedUris(uris, ctx) { importing = it }
        }
    }

    // 进入页面时刷新离线歌曲列表
    LaunchedEffect(Unit) { MusicRepo.refreshOffline() }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            BackIcon(onBack); Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("离线音乐", color = musicTitle, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Text("导入本地音频，或管理播放页下载的歌曲", color = inkMuted, fontSize = 11.sp)
            }
            Box(Modifier.clip(RoundedCornerShape(50))
                .background(musicSoftBlue.copy(alpha = 0.45f))
                .clickable { if (!importing) picker.launch(arrayOf("audio/*")) }
                .padding(horizontal = 13.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (importing) CircularProgressIndicator(Modifier.size(15.dp),
                        color = musicBlue, strokeWidth = 2.dp)
                    else Icon(Icons.Filled.Add, null,
                        modifier = Modifier.size(17.dp), tint = musicBlue)
                    Spacer(Modifier.width(5.dp))
                    Text(if (importing) "导入中" else "导入", color = musicBlue,
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        Spacer(Modifier.height(16.dp))

        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp)
            .clip(RoundedCornerShape(18.dp)).background(cardWhite)
            .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.FileDownload, null,
                modifier = Modifier.size(19.dp), tint = musicBlue)
            Spacer(Modifier.width(10.dp))
            Text("支持 MP3 / FLAC / M4A / WAV / OGG；长按歌曲可删除本地文件。",
                color = inkMuted, fontSize = 11.sp, lineHeight = 17.sp)
        }
        Spacer(Modifier.height(12.dp))

        // Both branches take weight(1f), so either the empty hint or the list fills the height
        // left under the header and tip card.
        if (cached.isEmpty()) {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.FileDownload, null,
                        modifier = Modifier.size(46.dp), tint = musicSoftBlue)
                    Spacer(Modifier.height(10.dp))
                    Text("还没有离线音乐", color = musicTitle, fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold)
                    Text("点右上角导入，或在播放页下载歌曲", color = inkMuted, fontSize = 11.sp)
                }
            }
        } else {
            LazyColumn(modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(start = 12.dp, top = 0.dp,
                    end = 12.dp, bottom = 24.dp)) {
                // Song ids serve as stable keys, so each id must appear only once in the list;
                // Compose rejects duplicate keys in a LazyColumn.
                items(cached, key = { it.id }) { s ->
                    Row(Modifier.fillMaxWidth()
                        .combinedClickable(
                            onClick = { playOfflineSong(scope, ctx, onOpenPlayer, s) },
                            onLongClick = { pendingDelete = s })
                        .padding(horizontal = 10.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        SongCover(s.id, s.displayCover(), 50, 14)
                        Spacer(Modifier.width(13.dp))
                        Column(Modifier.weight(1f)) {
                            Text(s.name, color = musicTitle, fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold, maxLines = 1,
                                overflow = TextOverflow.Ellipsis)
                            // For example, a song with a blank artist and an id of "local_3" shows
                            // "未知歌手  ·  本地导入"; the 离线缓存 fallback applies only when a non-local
                            // song has a blank platform short name.
                            Text("${s.artists}  ·  ${s.offlineSource.ifBlank { "离线缓存" }}",
                                color = inkMuted, fontSize = 10.sp, maxLines = 1,
                                overflow = TextOverflow.Ellipsis)
                            Spacer(Modifier.height(4.dp))
                            Box(Modifier.clip(RoundedCornerShape(50))
                                .background(musicSoftBlue.copy(alpha = 0.4f))
                                .padding(horizontal = 8.dp, vertical = 2.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(Icons.Filled.FileDownload, null,
                                        modifier = Modifier.size(9.dp), tint = musicBlue)
                                    Spacer(Modifier.width(3.dp))
                                    Text("离线可播", color = musicBlue,
                                        fontSize = 8.sp, fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                        Spacer(Modifier.width(8.dp))
                        Icon(Icons.Filled.PlayArrow, null, tint = inkMuted)
                    }
                }
            }
        }
    }

    // The dialog stays composed as long as pendingDelete is set, and it captures that song so the
    // message and the delete call refer to the same entry.
    pendingDelete?.let { song ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton({
                    // The returned text is shown as a toast unchanged; any row removal has to come
                    // from MusicRepo.offlineSongs changing.
                    val msg = MusicRepo.deleteOffline(song)
                    pendingDelete = null
                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
                }) { Text("删除", color = Color(0xFFC4566D), fontWeight = FontWeight.SemiBold) }
            },
            dismissButton = { TextButton({ pendingDelete = null }) { Text("取消", color = inkMuted) } },
            title = { Text("删除离线音乐", color = musicTitle, fontWeight = FontWeight.Bold) },
            text = { Text("会删除「${song.name}」的音频文件和缓存封面，此操作不可撤销。",
                color = inkMuted, fontSize = 12.sp, lineHeight = 19.sp) },
            shape = RoundedCornerShape(26.dp), containerColor = cardWhite)
    }
}

/**
 * Kept outside the composable so each row's click only captures the scope, context, callback and
 * song it needs.
 */
private fun playOfflineSong(scope: kotlinx.coroutines.CoroutineScope, ctx: Context,
    onOpenPlayer: () -> Unit, song: MusicSong) {
    // The song joins the queue right away, before playback is tried, so it stays queued even when
    // playSong later reports an error.
    MusicRepo.addToQueue(song)
    scope.launch {
        // playSong returns an error message, or null on success
        val err = MusicRepo.playSong(song)
        // On failure the user stays on this screen and sees the message; navigation to the player
        // happens only when no error text comes back.
        if (err != null) Toast.makeText(ctx, err, Toast.LENGTH_SHORT).show()
        else onOpenPlayer()
    }
}

/** 逐个导入选中的音频（在 IO 线程复制），每个文件的结果都提示一次。 */
private suspend fun importPickedUris(uris: List<Uri>, ctx: Context, setImporting: (Boolean) -> Unit) {
    // The flag is raised once for the whole batch rather than per file, so the button stays in its
    // importing state until the last URI is done.
    setImporting(true)
    // Files are handled one after another, so three picked files give three copies and three
    // toasts in the order they were picked.
    for (uri in uris) {
        // The copy runs on the IO dispatcher so the file work doesn't block the UI thread; the
        // result message for each file is kept to show it.
        val msg = withContext(Dispatchers.IO) { MusicRepo.importOffline(uri) }
        // Switching to Main makes the Toast call happen on the UI thread, whatever dispatcher
        // resumes the loop.
        withContext(Dispatchers.Main) { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
    }
    setImporting(false)
}

/**
 * ifBlank also treats whitespace-only text as empty, so an artist of "  " shows 未知歌手 as well.
 */
private val MusicSong.artists: String get() = artist.ifBlank { "未知歌手" }

/** 下载的歌显示来源平台，导入的本地文件显示「本地导入」。 */
private val MusicSong.offlineSource: String get() = if (id.startsWith("local_")) "本地导入" else platform.short

/** 下载时缓存的封面（file: 地址）或原封面。 */
private fun MusicSong.displayCover(): String = cover
