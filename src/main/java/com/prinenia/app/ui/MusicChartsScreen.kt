package com.prinenia.app.ui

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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinenia.app.data.MusicChart
import com.prinenia.app.data.MusicRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 榜单页：榜单推荐、官方榜、榜单电台，点开榜单看歌曲。
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MusicChartsScreen(onBack: () -> Unit, onOpenPlayer: () -> Unit) {
    val scope = rememberCoroutineScope()
    val platform = MusicRepo.defaultPlatform()
    val charts = remember { mutableStateOf<List<MusicChart>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val openChart = remember { mutableStateOf<MusicChart?>(null) }
    val message = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(platform) {
        charts.value = runCatching { MusicRepo.platformCharts(platform) }.getOrDefault(emptyList())
        loading.value = false
    }
    // An opened chart loads into MusicRepo.chartSheetSongs; a failure goes to the message line.
    LaunchedEffect(openChart.value) {
        val chart = openChart.value ?: return@LaunchedEffect
        MusicRepo.loadChart(chart).onFailure { message.value = it.message }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            BackIcon(onBack)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("榜单", color = musicTitle, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Text(platform.label, color = inkMuted, fontSize = 11.sp)
            }
            // 榜单电台: songs from the platform's charts, shuffled into a new queue.
            Row(
                Modifier.clip(RoundedCornerShape(50)).background(musicSoftBlue.copy(alpha = 0.45f))
                    .clickable { scope.launch { MusicRepo.startChartRadio(platform)?.let { message.value = it } ?: onOpenPlayer() } }
                    .padding(horizontal = 13.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.Radio, null, Modifier.size(17.dp), tint = musicBlue)
                Spacer(Modifier.width(5.dp))
                Text("榜单电台", color = musicBlue, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        message.value?.takeIf { it.isNotBlank() }?.let {
            Text(it, Modifier.padding(horizontal = 20.dp, vertical = 6.dp), color = Color(0xFFB33D3D), fontSize = 11.sp)
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 24.dp)) {
            item { MusicChartsHeaderItem(charts, scope, openChart, message) }
            if (loading.value) item { Box(Modifier.padding(horizontal = 20.dp)) { MusicLoadingRow() } }
            val list = charts.value
            items(list.size, MusicChartsScreenKey({ "official_" + it.chartId }, list), MusicChartsScreenContentType(MusicChartsScreenNullContentType, list)) { i ->
                ChartItemContent(list[i], scope, openChart, message)
            }
        }
    }

    openChart.value?.let { chart ->
        ModalBottomSheet(onDismissRequest = { openChart.value = null }, containerColor = cardWhite) {
            val songs = MusicRepo.chartSheetSongs
            Row(Modifier.fillMaxWidth().padding(end = 22.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { SheetTitle(chart.name, "${songs.size} 首") }
                Box(
                    Modifier.clip(RoundedCornerShape(50)).background(musicBlue)
                        .clickable(onClick = PlayChartAction(chart, scope, message))
                        .padding(horizontal = 14.dp, vertical = 7.dp)
                ) { Text("播放榜单", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
            }
            if (songs.isEmpty()) MusicRepo.chartSheetEmptyText?.let { SkeletonEmptyPlaceholder(it) } ?: MusicLoadingRow()
            val sheetItem = MusicChartSheetItem(songs)
            LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
                items(songs.size) { i -> with(sheetItem) { Content(i) } }
            }
        }
    }
}

// Loads up to 50 songs of the chart, queues them shuffled and plays (ShufflePlayChartAction holds the steps).
fun playChart(scope: CoroutineScope, message: MutableState<String?>, chart: MusicChart) {
    ShufflePlayChartAction(scope, chart, message)()
}
