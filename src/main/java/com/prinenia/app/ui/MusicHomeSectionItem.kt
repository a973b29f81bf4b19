/*
 * Renders the music home screen's body as a vertical run of sections: charts, recommended
 * playlists, the user's own playlists and a listening-ranking entry. The main composable keeps no
 * state of its own; it reads and writes MutableState holders passed in by the caller, such as
 * which chart or playlist is selected, the loaded songs, the loading flags, error text and dialog
 * flags. Network work goes through MusicRepo, launched on the caller's CoroutineScope, and
 * failures are reported by writing the error text into `message`. The two public cards at the end
 * fill the user-playlist row: one starts playlist creation and the other opens or deletes a
 * playlist.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinenia.app.data.MusicChart
import com.prinenia.app.data.MusicPlatform
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong
import com.prinenia.app.data.MusicUserPlaylist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Home screen body: charts, recommended playlists, the user's own playlists and the listening ranking entry.
@Composable
internal fun LazyItemScope.MusicHomeSectionItem(
    onOpenCharts: () -> Unit,
    charts: MutableState<List<MusicChart>>,
    scope: CoroutineScope,
    onOpenSearch: (String) -> Unit,
    playlistPlatform: MusicPlatform?,
    onOpenAccount: () -> Unit,
    platformPlaylists: List<MusicUserPlaylist>,
    onOpenRanking: () -> Unit,
    chartsLoading: MutableState<Boolean>,
    chartSheet: MutableState<MusicChart?>,
    message: MutableState<String>,
    showAllPlaylists: MutableState<Boolean>,
    recommended: MutableState<List<MusicUserPlaylist>>,
    discover: MutableState<List<MusicSong>>,
    playlistSheet: MutableState<MusicUserPlaylist?>,
    playlistSongs: MutableState<List<MusicSong>>,
    playlistLoading: MutableState<Boolean>,
    newPlaylistName: MutableState<String>,
    showCreatePlaylist: MutableState<Boolean>,
    platform: MusicPlatform,
    pendingDeletePlaylist: MutableState<MusicUserPlaylist?>
) {
    Spacer(Modifier.height(12.dp))
    MusicSectionHeader(
        title = "排行榜",
        action = "全部",
        onAction = onOpenCharts
    )
    Spacer(Modifier.height(10.dp))
    // The loading flag is checked before emptiness, so an empty list shows the hint only after
    // loading has finished. While loading, only the loading row is shown, even if an older chart
    // list is still held.
    if (chartsLoading.value) {
        MusicLoadingRow()
    } else if (charts.value.isEmpty()) {
        Text(
            "榜单暂时没有加载出来，下拉刷新试试",
            color = inkMuted,
            fontSize = 11.sp
        )
    } else {
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Only the first eight charts appear here, and the header's action is the route to the
            // rest. LazyRow keys must be unique, so two of those eight sharing a chartId would
            // fail at composition. The "home_" prefix only changes the key text.
            items(charts.value.take(8), key = { "home_${it.chartId}" }) { chart ->
                Column(
                    modifier = Modifier.width(124.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // Tapping a cover selects the chart and loads it in a coroutine. Unlike the
                    // playlist path, `chartSheet` is assigned inside the launched block. No
                    // loading flag is set and nothing is written on success. A failed load only
                    // sets `message`, so the chart stays selected.
                    Box(Modifier.size(116.dp).clip(RoundedCornerShape(22.dp)).clickable {
                            scope.launch {
                                chartSheet.value = chart
                                MusicRepo.loadChart(chart).onFailure { message.value = it.message.orEmpty() }
                            }
                        }) {
                        MusicImage(chart.cover, chart.title, Modifier.fillMaxSize(), 22.dp)
                        // The heat label sits over the bottom edge of the cover, in white on the
                        // image itself. It is capped at one line so long values get an ellipsis
                        // instead of growing the 116dp box.
                        Text(
                            chart.heat,
                            modifier = Modifier.align(Alignment.BottomCenter)
                                .padding(horizontal = 7.dp, vertical = 5.dp),
                            color = Color.White,
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Black,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The title and subtitle are each held to one line, so every chart column
                    // keeps the same height inside the fixed 124dp width.
                    Text(chart.title, maxLines = 1, overflow = TextOverflow.Ellipsis, color = musicTitle, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                    Text(chart.subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis, color = inkMuted, fontSize = 10.sp)
                }
            }
        }
    }
    Spacer(Modifier.height(22.dp))
    MusicSectionHeader(
        title = "推荐歌单",
        action = "全部",
        onAction = { showAllPlaylists.value = true }
    )
    Spacer(Modifier.height(10.dp))
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // At most four recommended playlists are shown. With none, three placeholder cards stand
        // in, so the row never collapses to zero height.
        val visiblePlaylists = recommended.value.take(4)
        if (visiblePlaylists.isEmpty()) {
            // The index runs from 0 to 2. It picks one of the three fixed gradients and the song
            // at the same position in `discover`. Because getOrNull is used, a shorter discover
            // list gives an empty query. For example, with one discover song, placeholders 1 and 2
            // call onOpenSearch with "".
            items(3) { index ->
                val gradients = listOf(
                    listOf(Color(0xFFFFA56D), Color(0xFFEF4DA8)),
                    listOf(Color(0xFF203A9A), Color(0xFF578EF2)),
                    listOf(Color(0xFF123A3D), Color(0xFF2D6E73))
                )
                // Each placeholder card is 214 by 130dp, the same size as a real recommended card,
                // so the row doesn't change width when playlists arrive.
                Box(
                    modifier = Modifier
                        .size(width = 214.dp, height = 130.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(Brush.linearGradient(gradients[index]))
                        .clickable { onOpenSearch(discover.value.getOrNull(index)?.title.orEmpty()) }
                        .padding(18.dp)
                ) {
                    Column(Modifier.align(Alignment.BottomStart), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text("歌单加载中", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                        Text("点击去重新搜索配置", color = Color.White.copy(alpha = .82f), fontSize = 11.sp)
                    }
                }
            }
        } else {
            // Keys here are the raw playlist id, so two recommended entries with the same id would
            // clash within this row.
            items(visiblePlaylists, key = { it.id }) { playlist ->
                Box(
                    modifier = Modifier
                        .size(width = 214.dp, height = 130.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .clickable {
                            // These three writes happen synchronously on the click, before the
                            // coroutine starts. The selected playlist therefore never shows the
                            // songs of a playlist opened earlier, and the loading flag is already
                            // true when the load begins.
                            playlistSheet.value = playlist
                            playlistSongs.value = emptyList()
                            playlistLoading.value = true
                            scope.launch {
                                // On failure `playlistSongs` stays empty and the error goes to
                                // `message`, as on the chart path. `playlistLoading` is reset
                                // whether the load succeeds or fails.
                                MusicRepo.loadUserPlaylist(playlist)
                                    .onSuccess { playlistSongs.value = it }
                                    .onFailure { message.value = it.message.orEmpty() }
                                playlistLoading.value = false
                            }
                        }
                ) {
                    MusicImage(playlist.cover, playlist.title, Modifier.fillMaxSize(), 22.dp)
                    // The title chip is drawn on a translucent black pill in the top-start corner
                    // over the cover. It is limited to one line.
                    Text(
                        playlist.title,
                        modifier = Modifier.align(Alignment.TopStart).padding(10.dp).background(Color.Black.copy(alpha = .30f), CircleShape).padding(horizontal = 9.dp, vertical = 5.dp),
                        color = Color.White,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
    Spacer(Modifier.height(22.dp))
    // A non-null `playlistPlatform` means creation is possible and the action reads as create.
    // When it is null, the same header opens the account screen instead.
    val createAction = if (playlistPlatform != null) "新建" else "登录同步"
    MusicSectionHeader(
        title = "我的歌单",
        action = createAction,
        onAction = {
            if (playlistPlatform != null) {
                // The name field is cleared before the dialog flag is raised, so a draft from an
                // earlier attempt doesn't reappear.
                newPlaylistName.value = ""
                showCreatePlaylist.value = true
            } else {
                onOpenAccount()
            }
        }
    )
    Spacer(Modifier.height(10.dp))
    // This loading state is read straight from MusicRepo rather than passed in like the chart
    // flag. The empty-state row below appears only once that flag is false.
    if (MusicRepo.userPlaylistsLoading) {
        MusicLoadingRow()
    } else if (platformPlaylists.isEmpty()) {
        // With no playlists, the whole row repeats the header's action: create when a platform is
        // known, otherwise open the account screen.
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(cardWhite)
                .clickable {
                    if (playlistPlatform != null) {
                        newPlaylistName.value = ""
                        showCreatePlaylist.value = true
                    } else {
                        onOpenAccount()
                    }
                }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(musicSoftBlue.copy(alpha = .55f)),
                contentAlignment = Alignment.Center
            ) {
                // The icon, both texts and the click all branch on the same `playlistPlatform`
                // check, so the prompt always matches what a tap will do.
                Icon(
                    if (playlistPlatform != null) Icons.Filled.Add else Icons.Filled.Person,
                    null,
                    tint = musicBlue
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    if (playlistPlatform != null) "新建一个歌单" else "登录后同步我的歌单",
                    color = musicTitle,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // In the create case, the label comes from `playlistPlatform`, the one actually in
                // use. In the sign-in case it comes from `platform`, because `playlistPlatform` is
                // null.
                Text(
                    if (playlistPlatform != null) "创建后会同步到${playlistPlatform.label}，删除也会同步" else "登录${platform.label}后，只显示它自己的歌单",
                    color = inkMuted,
                    fontSize = 11.sp
                )
            }
            Icon(Icons.AutoMirrored.Filled.ArrowForward, null, modifier = Modifier.size(18.dp), tint = musicBlue)
        }
    } else {
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The create card is placed first in the row and only when a platform is present.
            // Without one, the row holds just the playlists.
            if (playlistPlatform != null) {
                item(key = "create_playlist") {
                    MusicCreatePlaylistCard(
                        onClick = {
                            newPlaylistName.value = ""
                            showCreatePlaylist.value = true
                        }
                    )
                }
            }
            // At most twelve playlists are shown. The key joins the platform and the id, so the
            // same id on two platforms doesn't collide. Delete only records the playlist in
            // `pendingDeletePlaylist`; nothing is removed from this composable.
            items(platformPlaylists.take(12), key = { "${it.platform}_${it.id}" }) { playlist ->
                MusicHomeLibraryCard(
                    playlist = playlist,
                    onOpen = {
                        playlistSheet.value = playlist
                        playlistSongs.value = emptyList()
                        playlistLoading.value = true
                        scope.launch {
                            // This is the same open sequence as the recommended cards: clear, flag
                            // loading, then load. A failure leaves the list empty and sets `message`.
                            MusicRepo.loadUserPlaylist(playlist)
                                .onSuccess { playlistSongs.value = it }
                                .onFailure { message.value = it.message.orEmpty() }
                            playlistLoading.value = false
                        }
                    },
                    onDelete = {
                        pendingDeletePlaylist.value = playlist
                    }
                )
            }
        }
    }
    Spacer(Modifier.height(24.dp))
    MusicSectionHeader(title = "听歌排行", action = "查看全部", onAction = onOpenRanking)
    Spacer(Modifier.height(10.dp))
    // The whole card calls the same `onOpenRanking` as the header's action, so either tap reaches
    // the full ranking.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(cardWhite)
            .clickable(onClick = onOpenRanking)
            .padding(horizontal = 16.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Filled.GraphicEq,
            null,
            modifier = Modifier.size(22.dp),
            tint = musicBlue
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                "最近一周 · 所有时间",
                color = musicTitle,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text("按播放次数统计，点开查看完整排行", color = inkMuted, fontSize = 11.sp)
        }
        Icon(
            Icons.AutoMirrored.Filled.ArrowForward,
            null,
            modifier = Modifier.size(18.dp),
            tint = inkMuted
        )
    }
    Spacer(Modifier.height(20.dp))
}

/**
 * Creation card shown first in the user-playlist row. It is 148dp wide, matching
 * MusicHomeLibraryCard, so the two line up in the row. It only forwards the tap to `onClick`; the
 * caller decides what creation means.
 */
@Composable
fun MusicCreatePlaylistCard(onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .width(148.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(musicSoftBlue.copy(alpha = .42f))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().height(100.dp).clip(RoundedCornerShape(18.dp)).background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(musicBlue),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Filled.Add, null, tint = Color.White)
            }
        }
        Text("新建歌单", color = musicTitle, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("同步到官方账号", color = musicBlue, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Card for one user playlist: the cover carries a platform-label chip, with the title and song
 * count below. A tap anywhere on the card calls `onOpen`. The delete control appears only for
 * playlists whose `canDelete` is true, and it calls `onDelete` instead.
 */
@Composable
fun MusicHomeLibraryCard(
    playlist: MusicUserPlaylist,
    onOpen: () -> Unit,
    onDelete: () -> Unit
) {
    Column(
        modifier = Modifier
            .width(148.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(cardWhite)
            .clickable(onClick = onOpen)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The cover box has a fixed height of 100dp, so cards with and without the delete button
        // stay the same size.
        Box(Modifier.fillMaxWidth().height(100.dp)) {
            MusicImage(playlist.cover, playlist.title, Modifier.fillMaxSize(), 18.dp)
            Text(
                playlist.platform.label,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = .34f))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Black
            )
            // The delete button sits over the cover's bottom-start corner. It has its own click
            // handler nested inside the card's clickable area, so its tap goes to `onDelete`
            // rather than `onOpen`.
            if (playlist.canDelete) {
                MusicDeletePlaylistButton(
                    onClick = onDelete,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(8.dp),
                    size = 26.dp,
                    iconSize = 15.dp
                )
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                playlist.title,
                color = musicTitle,
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The count is shown exactly as stored, so zero reads as "0 首".
            Text(
                "${playlist.count} 首",
                color = inkMuted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
