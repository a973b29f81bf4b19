package com.prinenia.app.ui

import android.content.Context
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong
import kotlinx.coroutines.CoroutineScope

// 听歌排行：最近一周 / 所有时间，按播放次数排序。
@Composable
fun MusicRankingScreen(onBack: () -> Unit, onOpenPlayer: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val tab = remember { mutableIntStateOf(0) }
    val ranking = MusicRepo.listeningRanking(weekOnly = tab.intValue == 0)

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            BackIcon(onBack)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("听歌排行", color = musicTitle, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Text("按播放次数统计", color = inkMuted, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("最近一周", "所有时间").forEachIndexed { index, label ->
                val selected = tab.intValue == index
                Box(
                    Modifier.clip(RoundedCornerShape(50)).background(if (selected) musicBlue else MusicPanelBg)
                        .clickable { tab.intValue = index }.padding(horizontal = 18.dp, vertical = 9.dp)
                ) { Text(label, color = if (selected) Color.White else musicTitle, fontSize = 13.sp) }
            }
        }
        Spacer(Modifier.height(8.dp))
        if (ranking.isEmpty()) {
            Text("还没有播放记录，去听几首歌吧", Modifier.padding(20.dp), color = inkMuted, fontSize = 12.sp)
        }
        val row = MusicRankingItemContent(ranking, scope, context, onOpenPlayer)
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(start = 10.dp, end = 10.dp, bottom = 24.dp)) {
            items(ranking.size, MusicRankingItemKey({ i, e -> "${i}_${e.first.id}" }, ranking), MusicRankingItemContentType(ranking)) { i ->
                row(this, i)
            }
        }
    }
}

// Plays the ranked song and opens the player; an error shows as a toast.
fun musicRankingPlay(scope: CoroutineScope, context: Context, onOpenPlayer: () -> Unit, song: MusicSong) {
    playSong(scope, context, onOpenPlayer, song)
}
