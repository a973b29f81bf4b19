package com.prinenia.app.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.border
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat

import coil.compose.AsyncImage

import com.prinenia.app.R
import com.prinenia.app.data.LocalStore
import com.prinenia.app.data.MusicArtistInfo
import com.prinenia.app.data.MusicChart
import com.prinenia.app.data.MusicPlatform
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong
import com.prinenia.app.data.MusicUserPlaylist

import kotlinx.coroutines.CoroutineScope

import java.net.URL

// 各页面共用的小组件。

@Composable
fun BackIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(painterResource(R.drawable.ic_back), contentDescription = "返回", Modifier.size(22.dp), tint = musicTitle)
    }
}

@Composable
fun Chevron(modifier: Modifier = Modifier) {
    Icon(painterResource(R.drawable.ic_chevron), contentDescription = null, modifier.size(16.dp), tint = inkMuted)
}

/** 圆角卡片；传 onClick 时可点击，shadowColor 不透明时带阴影。 */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    onClick: (() -> Unit)? = null,
    color: Color = cardWhite,
    shadowColor: Color = Color.Transparent,
    borderColor: Color = Color.Transparent,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = MaterialTheme.shapes.large
    Column(
        modifier
            .fillMaxWidth()
            .then(if (shadowColor != Color.Transparent) Modifier.shadow(10.dp, shape, ambientColor = shadowColor, spotColor = shadowColor) else Modifier)
            .clip(shape)
            .background(color)
            .border(1.dp, borderColor, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(contentPadding),
        content = content,
    )
}

@Composable
fun AppCard(
    padding: PaddingValues,
    containerColor: Color,
    borderColor: Color,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) = AppCard(modifier, padding, null, containerColor, borderColor = borderColor, content = content)

/** 图标徽章，外形跟随 App 图标形态设置。 */
@Composable
fun StarIconBadge(icon: ImageVector, modifier: Modifier = Modifier, size: Dp = 44.dp, iconSize: Dp = 18.dp) {
    Box(
        modifier.size(size).clip(iconShapeOf(LocalStore.getIconShape())).background(musicSoftBlue),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, Modifier.size(iconSize), tint = musicBlue)
    }
}

@Composable
fun SheetDragHandle() {
    Box(Modifier.padding(vertical = 10.dp).size(36.dp, 4.dp).clip(CircleShape).background(inkMuted.copy(alpha = .35f)))
}

@Composable
fun MuseSheetDragHandle() = SheetDragHandle()

/** 赞助弹层内容（二维码）。 */
@Composable
fun SponsorSheet() {
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 30.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("赞助 MUSE", color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("扫码支持 MUSE 继续开发", color = inkMuted, fontSize = 12.sp)
        Spacer(Modifier.height(18.dp))
        Image(painterResource(R.drawable.muse_sponsor_qr), contentDescription = "赞助二维码", Modifier.size(220.dp).clip(RoundedCornerShape(18.dp)))
    }
}

/** 隐私政策 / 用户协议 / 权限说明弹层。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MuseLegalSheet(doc: LegalDoc, onDismiss: () -> Unit) {
    val text = when (doc) {
        LegalDoc.Privacy -> "MUSE 不收集个人信息。登录的音乐平台账号 Cookie、收藏、播放记录与设置只保存在本机，仅用于向对应平台请求数据。"
        LegalDoc.Terms -> "MUSE 仅供学习交流。歌曲、歌词与封面的版权归各平台及权利人所有，请支持正版。"
        LegalDoc.Permissions -> "网络：请求歌曲与歌词。通知：显示播放控制。麦克风：听歌识曲。存储：导入与下载离线音乐。"
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = cardWhite, dragHandle = { SheetDragHandle() }) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp).padding(bottom = 30.dp)) {
            Text(doc.title, color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Text(text, color = inkMuted, fontSize = 13.sp, lineHeight = 21.sp)
        }
    }
}

/** 读取 QQ 头像；失败返回 null。 */
fun loadQqAvatar(qq: String): ImageBitmap? = runCatching {
    URL("https://q1.qlogo.cn/g?b=qq&nk=$qq&s=100").openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
}.getOrNull()

fun requestNotificationPermission(context: Context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context is Activity) {
        ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
    }
}

@Composable
fun MusicSectionHeader(title: String, action: String, onAction: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = musicTitle, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Text(
            action,
            modifier = Modifier.clip(CircleShape).clickable(onClick = onAction).padding(horizontal = 8.dp, vertical = 4.dp),
            color = musicBlue, fontSize = 13.sp, fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
fun MusicLoadingRow() {
    Row(Modifier.fillMaxWidth().padding(vertical = 18.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), color = musicBlue, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        Text("加载中…", color = inkMuted, fontSize = 12.sp)
    }
}

/** 网络图片，圆角裁切；加载前显示浅色底。 */
@Composable
fun MusicImage(url: String, contentDescription: String, modifier: Modifier = Modifier, corner: Dp = 12.dp) {
    AsyncImage(
        model = url.ifBlank { null },
        contentDescription = contentDescription,
        modifier = modifier.clip(RoundedCornerShape(corner)).background(musicSoftBlue),
        contentScale = ContentScale.Crop,
    )
}

@Composable
fun MusicCover(url: String, size: Dp) = MusicImage(url, "封面", Modifier.size(size), size / 4)

@Composable
fun SongCover(id: String, cover: String, sizeDp: Int, cornerDp: Int) = key(id) {
    MusicImage(cover, "封面", Modifier.size(sizeDp.dp), cornerDp.dp)
}

@Composable
fun MusicDeletePlaylistButton(onClick: () -> Unit, modifier: Modifier = Modifier, size: Dp = 26.dp, iconSize: Dp = 15.dp) {
    Box(
        modifier.size(size).clip(CircleShape).background(Color.Black.copy(alpha = .42f)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Filled.Delete, contentDescription = "删除歌单", Modifier.size(iconSize), tint = Color.White)
    }
}

/** 首页搜索框：点框进入搜索，麦克风进入听歌识曲。 */
@Composable
fun MusicSearchEntry(onSearch: () -> Unit, onRecognize: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(48.dp).clip(CircleShape).background(cardWhite).clickable(onClick = onSearch).padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, contentDescription = null, Modifier.size(20.dp), tint = inkMuted)
        Spacer(Modifier.width(8.dp))
        Text("搜索歌曲、歌手、歌单", color = inkMuted, fontSize = 14.sp, modifier = Modifier.weight(1f))
        IconButton(onClick = onRecognize) { Icon(Icons.Filled.Mic, contentDescription = "听歌识曲", tint = musicBlue) }
    }
}

/** 一行歌曲：封面、歌名、歌手（可带标签），可选菜单按钮；正在播放时高亮。 */
@Composable
fun MusicSongRow(song: MusicSong, isPlaying: Boolean, tag: String? = null, onMenu: (() -> Unit)? = null, onAction: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(if (isPlaying) musicSoftBlue.copy(alpha = .45f) else Color.Transparent)
            .clickable(onClick = onAction).padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MusicCover(song.cover, 48.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(song.name, color = if (isPlaying) musicBlue else musicTitle, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (tag != null) {
                    Text(tag, color = musicBlue, fontSize = 9.sp, modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(musicSoftBlue).padding(horizontal = 4.dp, vertical = 1.dp))
                    Spacer(Modifier.width(6.dp))
                }
                Text(song.artist, color = inkMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (isPlaying) Icon(Icons.Filled.GraphicEq, contentDescription = "正在播放", Modifier.size(18.dp), tint = musicBlue)
        if (onMenu != null) {
            IconButton(onClick = onMenu) { Icon(Icons.Filled.MoreVert, contentDescription = "更多", tint = inkMuted) }
        }
    }
}

/** 播放队列弹层的内容（放在 ModalBottomSheet 里）。 */
@Composable
fun MusicQueueSheet(onDismiss: () -> Unit, onPlay: (MusicSong) -> Unit, onOpenAccount: () -> Unit) {
    val queue = MusicRepo.queue
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("播放队列", color = musicTitle, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            Text("${queue.size} 首", color = inkMuted, fontSize = 12.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = onOpenAccount) { Text("账号", color = musicBlue) }
            IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, contentDescription = "关闭", tint = inkMuted) }
        }
        if (queue.isEmpty()) {
            Text("队列是空的，去发现页挑几首吧", color = inkMuted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 24.dp))
        } else {
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 460.dp)) {
                itemsIndexed(queue) { _, song ->
                    MusicSongRow(song, MusicRepo.nowPlaying?.id == song.id && MusicRepo.isPlaying) { onPlay(song) }
                }
            }
        }
    }
}

@Composable
fun MusicSettingsRow(icon: ImageVector, title: String, subtitle: String, value: String, onClick: () -> Unit) {
    MusicIconRow(icon, title, subtitle, Modifier.clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp)) {
        Text(value, color = musicBlue, fontSize = 13.sp)
        Chevron()
    }
}

@Composable
fun MusicSwitchRow(icon: ImageVector, title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    MusicIconRow(icon, title, subtitle, Modifier.clickable { onChange(!checked) }.padding(horizontal = 20.dp, vertical = 10.dp)) {
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** 设置行的共同部分：图标、标题和说明，trailing 放在右侧。 */
@Composable
private fun MusicIconRow(icon: ImageVector, title: String, subtitle: String, modifier: Modifier, trailing: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().then(modifier), verticalAlignment = Alignment.CenterVertically) {
        StarIconBadge(icon, Modifier, 40.dp, 18.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = musicTitle, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = inkMuted, fontSize = 11.sp)
        }
        Spacer(Modifier.width(8.dp))
        trailing()
    }
}

/** 平台切换胶囊。 */
@Composable
fun PlatformPillSwitcher(platform: MusicPlatform, onChange: (MusicPlatform) -> Unit, modifier: Modifier = Modifier) {
    Row(modifier.clip(CircleShape).background(MusicPanelBg).padding(4.dp)) {
        MusicPlatform.entries.forEach { p ->
            val selected = p == platform
            Text(
                p.short,
                modifier = Modifier.weight(1f).clip(CircleShape).background(if (selected) musicBlue else Color.Transparent)
                    .clickable { onChange(p) }.padding(vertical = 8.dp),
                color = if (selected) Color.White else inkMuted,
                fontSize = 13.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            )
        }
    }
}

/** 深色底的搜索输入框。 */
@Composable
fun DarkSearchField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    Row(
        Modifier.fillMaxWidth().height(48.dp).clip(CircleShape).background(Color(0xFF20222B)).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, contentDescription = null, Modifier.size(18.dp), tint = Color.White.copy(alpha = .7f))
        Spacer(Modifier.width(8.dp))
        Box(Modifier.weight(1f)) {
            if (value.isEmpty()) Text(placeholder, color = Color.White.copy(alpha = .5f), fontSize = 14.sp)
            BasicTextField(
                value, onValueChange, Modifier.fillMaxWidth(), singleLine = true,
                textStyle = TextStyle(color = Color.White, fontSize = 14.sp), cursorBrush = SolidColor(Color.White),
            )
        }
    }
}

@Composable
fun queryTrailingIcon(query: MutableState<String>) {
    if (query.value.isNotEmpty()) {
        IconButton(onClick = { query.value = "" }) { Icon(Icons.Filled.Close, contentDescription = "清空", Modifier.size(18.dp)) }
    }
}

/** 加载中的占位行。 */
@Composable
fun MusicSearchSkeleton(rows: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        repeat(rows) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(52.dp).clip(RoundedCornerShape(14.dp)).background(MusicPanelBg))
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.fillMaxWidth(.6f).height(14.dp).clip(CircleShape).background(MusicPanelBg))
                    Box(Modifier.fillMaxWidth(.35f).height(10.dp).clip(CircleShape).background(MusicPanelBg))
                }
            }
        }
    }
}

@Composable
fun SkeletonEmptyPlaceholder(text: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
        Text(text, color = inkMuted, fontSize = 13.sp)
    }
}

/** 歌单卡片：封面带标签，下方标题与副标题。 */
@Composable
fun MusicPlaylistCard(title: String, subtitle: String, tag: String, coverUrl: String, onClick: () -> Unit) {
    Column(Modifier.width(148.dp).clip(RoundedCornerShape(22.dp)).clickable(onClick = onClick), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(Modifier.size(148.dp)) {
            MusicImage(coverUrl, title, Modifier.fillMaxSize(), 22.dp)
            Text(
                tag,
                modifier = Modifier.align(Alignment.TopStart).padding(8.dp).clip(CircleShape).background(Color.Black.copy(alpha = .34f)).padding(horizontal = 8.dp, vertical = 3.dp),
                color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold,
            )
        }
        Text(title, color = musicTitle, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(subtitle, color = inkMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun SearchPlaylistCard(playlist: MusicUserPlaylist, modifier: Modifier, onClick: () -> Unit) {
    Column(modifier.clip(RoundedCornerShape(18.dp)).clickable(onClick = onClick), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        MusicImage(playlist.cover, playlist.name, Modifier.fillMaxWidth().height(150.dp), 18.dp)
        Text(playlist.name, color = musicTitle, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text("${playlist.creator.ifBlank { playlist.platform.short }} · ${playlist.count} 首", color = inkMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** 方形榜单卡片：封面、榜名、前几首歌；右下角播放按钮。compact 时不列歌曲。 */
@Composable
fun MusicChartSquareCard(chart: MusicChart, cardWidth: Dp, compact: Boolean, onClick: () -> Unit, onPlay: () -> Unit) {
    Column(Modifier.width(cardWidth).clip(RoundedCornerShape(20.dp)).clickable(onClick = onClick), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(Modifier.size(cardWidth)) {
            MusicImage(chart.cover, chart.name, Modifier.fillMaxSize(), 20.dp)
            Box(
                Modifier.align(Alignment.BottomEnd).padding(8.dp).size(30.dp).clip(CircleShape).background(Color.White.copy(alpha = .9f)).clickable(onClick = onPlay),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.PlayArrow, contentDescription = "播放榜单", Modifier.size(18.dp), tint = musicBlue) }
        }
        Text(chart.name, color = musicTitle, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (!compact) {
            chart.topSongs.take(3).forEachIndexed { i, s ->
                Text("${i + 1}. $s", color = inkMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        } else if (chart.update.isNotBlank()) {
            Text(chart.update, color = inkMuted, fontSize = 11.sp, maxLines = 1)
        }
    }
}

/** 官方榜一行：封面、榜名与前三首；点整行打开，点按钮走 onPlay。 */
@Composable
fun ChartSummaryCard(chart: MusicChart, onOpen: () -> Unit, onPlay: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(cardWhite).clickable(onClick = onOpen).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MusicImage(chart.cover, chart.name, Modifier.size(86.dp), 16.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(chart.name, color = musicTitle, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            chart.topSongs.take(3).forEachIndexed { i, s ->
                Text("${i + 1}. $s", color = inkMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (chart.update.isNotBlank()) Text(chart.update, color = inkMuted, fontSize = 10.sp)
        }
        IconButton(onClick = onPlay) { Icon(Icons.Filled.PlayArrow, contentDescription = "播放榜单", tint = musicBlue) }
    }
}

/** 「榜单推荐」横排里的一张榜单卡。 */
@Composable
fun LazyItemScope.RecommendItemContent(chart: MusicChart, scope: CoroutineScope, openChart: MutableState<MusicChart?>, message: MutableState<String?>) {
    MusicChartSquareCard(chart, 122.dp, true, OpenChartAction(chart, openChart), ShufflePlayChartAction(scope, chart, message))
}

@Composable
fun ChartSongRow(song: MusicSong, isPlaying: Boolean, onClick: () -> Unit) = MusicSongRow(song, isPlaying, onAction = onClick)

@Composable
fun ProfileSongRow(song: MusicSong, isCurrent: Boolean, onClick: () -> Unit) = MusicSongRow(song, isCurrent, onAction = onClick)

/** 歌手页头部：头像、名字、简介与歌曲/专辑数。 */
@Composable
fun ArtistHeader(name: String, info: MusicArtistInfo?, loading: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        MusicImage(info?.avatar.orEmpty(), name, Modifier.size(96.dp), 48.dp)
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(name, color = musicTitle, fontSize = 28.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            when {
                info != null -> Text("${info.musicCount} 首歌曲 · ${info.albumCount} 张专辑", color = inkMuted, fontSize = 12.sp)
                loading -> Text("加载中…", color = inkMuted, fontSize = 12.sp)
                else -> Text("暂无歌手信息", color = inkMuted, fontSize = 12.sp)
            }
        }
    }
    if (info != null && info.briefDesc.isNotBlank()) {
        Spacer(Modifier.height(12.dp))
        Text(info.briefDesc, color = inkMuted, fontSize = 12.sp, lineHeight = 18.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun ArtistSongRow(song: MusicSong, index: Int, playing: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(if (playing) musicSoftBlue.copy(alpha = .4f) else Color.Transparent)
            .clickable(onClick = onClick).padding(vertical = 10.dp, horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text((index + 1).toString(), color = if (playing) musicBlue else inkMuted, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(30.dp))
        Column(Modifier.weight(1f)) {
            Text(song.name, color = if (playing) musicBlue else musicTitle, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(song.album.ifBlank { song.artist }, color = inkMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Icon(if (playing) Icons.Filled.GraphicEq else Icons.Filled.MusicNote, contentDescription = null, Modifier.size(18.dp), tint = if (playing) musicBlue else inkMuted)
    }
}
