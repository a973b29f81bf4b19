/*
 * Builds the custom music source management screen as one composable. It reads the source list and
 * the usage strategy from MusicRepo each time it composes, and it sends every edit back through
 * MusicRepo calls keyed by source id. Remembered flags decide which of three sheets is shown. The
 * sheets are composed after the main column so they sit on top of it, and each sheet's dismiss
 * callback clears its own flag. After every mutating repo call the screen copies
 * MusicRepo.settingsVersion into its local counter, and one shared message line reports whichever
 * verification ran last.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinenia.app.data.MusicRepo

/**
 * Palette used by the screen's cards, labels and buttons; only the panel colour is private to this
 * file, the rest are public.
 */
val SourceBlue = Color(0xFF4D5E8E)
private val SourcePanel = Color(0xFFF4F5F9)
val SourceInk = Color(0xFF20222B)
val SourceMuted = Color(0xFF7D818C)
val SourceSoft = Color(0xFFC9D6F4)

/**
 * Takes only the back action; everything else comes from MusicRepo or from state remembered here,
 * so the sheet flags, search text and message start fresh whenever the screen enters the
 * composition again.
 */
@Composable
fun MusicSourceScreen(onBack: () -> Unit) {
    // Each flag controls one sheet at the end of the function: a button sets it to true and that
    // sheet's dismiss lambda sets it back to false.
    var showImportSheet by remember { mutableStateOf(false) }
    var showOnlineSources by remember { mutableStateOf(false) }
    var showStrategySheet by remember { mutableStateOf(false) }
    // Holds the search text exactly as typed; the filter below trims it only when matching, while
    // the blank check uses the untrimmed text.
    var searchQuery by remember { mutableStateOf("") }
    var dragActive by remember { mutableStateOf(false) }
    // Seeded from the repo's counter on first composition, then reassigned from it after each
    // change made on this screen and whenever the history button is tapped.
    var settingsVersion by remember { mutableIntStateOf(MusicRepo.settingsVersion) }
    // An empty string means no message line is shown; each verification overwrites whatever text
    // the previous one left.
    var verifyMessage by remember { mutableStateOf("") }
    // Outer column holds a fixed 58dp top bar, then a scrolling body that takes all remaining
    // height through weight(1f).
    Column(Modifier.fillMaxSize().background(SourcePanel)) {
        // 顶栏：返回 + 右侧操作
        Row(
            Modifier.fillMaxWidth().height(58.dp).padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BackIcon(onBack)
            // The weighted spacer pushes the three action buttons to the right edge of the bar.
            Spacer(Modifier.weight(1f))
            // Only re-reads the repo's counter into local state; this button opens no sheet.
            IconButton(onClick = { settingsVersion = MusicRepo.settingsVersion }) {
                Icon(Icons.Filled.History, null)
            }
            // The overflow icon opens the online source sheet and the mail icon opens the import
            // sheet, the same two sheets the buttons at the bottom of the list open.
            IconButton(onClick = { showOnlineSources = true }) { Icon(Icons.Filled.MoreVert, null) }
            IconButton(onClick = { showImportSheet = true }) { Icon(Icons.Filled.Email, null) }
        }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
        ) {
            Spacer(Modifier.height(16.dp))
            Text("音源管理", color = SourceInk, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(22.dp))

            // Static info card: the first text says custom .js sources only resolve playback
            // addresses, the red one warns that scripts reach whatever addresses they request over
            // this device's network.
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(SourcePanel).padding(16.dp)
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    Box(
                        Modifier.size(36.dp).clip(CircleShape).background(SourceSoft),
                        contentAlignment = Alignment.Center
                    ) { Icon(Icons.Filled.Info, null, modifier = Modifier.size(20.dp), tint = SourceBlue) }
                    Spacer(Modifier.size(12.dp))
                    Column {
                        Text("关于自定义音源", color = SourceInk, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "兼容 LX Music 的自定义源（.js），只负责解析播放地址。",
                            color = Color(0xFF5E6270),
                            fontSize = 13.sp, lineHeight = 20.sp
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "脚本来自第三方，会以本机网络访问它请求的地址。只导入你信任的音源。",
                            color = Color(0xFFB43636),
                            fontSize = 13.sp, lineHeight = 20.sp
                        )
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
            // The whole row is clickable and opens the strategy sheet; the row itself only
            // displays the current choice.
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(SourcePanel)
                    .clickable { showStrategySheet = true }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier.size(44.dp).clip(CircleShape).background(SourceSoft),
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Filled.Tune, null, tint = SourceBlue) }
                Spacer(Modifier.size(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("使用策略", color = SourceBlue, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(3.dp))
                    // Worded from MusicRepo.customSourceFirst(): true means custom sources are
                    // tried first with built-in resolution as fallback, false means built-in first
                    // and then the custom sources one by one.
                    Text(
                        if (MusicRepo.customSourceFirst()) "自定义优先 · 失败后回退内置解析" else "内置优先 · 失败后依次试自定义音源",
                        color = SourceInk,
                        fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                    )
                }
                // The label and arrow are decoration only; the tap is handled by the row's
                // clickable modifier.
                Text("修改", color = SourceBlue, fontSize = 12.sp)
                Icon(Icons.AutoMirrored.Filled.ArrowForward, null, modifier = Modifier.size(16.dp), tint = SourceBlue)
            }

            Spacer(Modifier.height(20.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("已导入音源", color = SourceBlue, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.weight(1f))
                // Counted over the full list rather than the search result, so with 2 of 5 sources
                // enabled it reads 已启用 2 / 5 even while a query hides some rows.
                val enabledCount = MusicRepo.musicSources.count { it.enabled }
                Text("已启用 $enabledCount / ${MusicRepo.musicSources.size}", color = SourceMuted, fontSize = 12.sp)
                Spacer(Modifier.width(12.dp))
                Text(
                    "全部校验",
                    color = SourceBlue,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.clickable {
                        // verifyAllSources returns how many sources passed; the total is read
                        // after it runs, so 3 passing out of 4 gives 已校验 3 / 4.
                        val ok = MusicRepo.verifyAllSources()
                        settingsVersion = MusicRepo.settingsVersion
                        verifyMessage = "已校验 $ok / ${MusicRepo.musicSources.size} 个音源"
                    }
                )
            }
            // Stays hidden until a single or bulk verification has written a message.
            if (verifyMessage.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(verifyMessage, color = SourceBlue, fontSize = 11.sp)
            }
            Spacer(Modifier.height(9.dp))
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                placeholder = { Text("搜索已导入的音源") },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                singleLine = true,
                shape = RoundedCornerShape(16.dp)
            )
            Spacer(Modifier.height(10.dp))

            // A blank query keeps every source; otherwise a name must contain the trimmed query
            // ignoring case, so " lx " matches "LX Music" while "   " still shows the whole list.
            val sources = MusicRepo.musicSources.filter {
                searchQuery.isBlank() || it.name.contains(searchQuery.trim(), ignoreCase = true)
            }
            // An empty result has two causes, told apart by the unfiltered list: with no sources
            // at all the hint offers the online library and import buttons, but with sources
            // present and none matching, e.g. 3 sources and a query matching none, only the
            // try-another-keyword hint appears.
            if (sources.isEmpty()) {
                Column(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(SourcePanel)
                        .padding(16.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Extension, null, modifier = Modifier.size(26.dp), tint = SourceBlue)
                        Spacer(Modifier.size(10.dp))
                        Text("还没有导入音源", color = SourceInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        if (MusicRepo.musicSources.isEmpty()) "可以从在线音源库挑一个，也可以粘贴 .js 链接或选择本地文件" else "没有匹配的音源，换个关键词试试",
                        color = SourceMuted,
                        fontSize = 12.sp, lineHeight = 18.sp
                    )
                    if (MusicRepo.musicSources.isEmpty()) {
                        Spacer(Modifier.height(12.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Box(
                                Modifier.clip(RoundedCornerShape(50)).background(SourceBlue)
                                    .clickable { showOnlineSources = true }
                                    .padding(horizontal = 18.dp, vertical = 10.dp)
                            ) { Text("在线音源库", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
                            Box(
                                Modifier.clip(RoundedCornerShape(50)).background(Color(0xFFDDE4F5))
                                    .clickable { showImportSheet = true }
                                    .padding(horizontal = 18.dp, vertical = 10.dp)
                            ) { Text("导入音源", color = SourceBlue, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
                        }
                    }
                }
            } else {
                Column(Modifier.fillMaxWidth()) {
                    // Each row's callbacks capture its own source's id, so actions hit the right
                    // source even while the list is filtered; moveSource gets true for up and
                    // false for down, and every callback then resyncs the local counter after its
                    // repo call.
                    sources.forEach { src ->
                        SourceRow(
                            source = src,
                            onDelete = { MusicRepo.removeMusicSource(src.id); settingsVersion = MusicRepo.settingsVersion },
                            onEnabledChange = { checked ->
                                MusicRepo.setSourceEnabled(src.id, checked)
                                settingsVersion = MusicRepo.settingsVersion
                            },
                            onMoveUp = {
                                MusicRepo.moveSource(src.id, true)
                                settingsVersion = MusicRepo.settingsVersion
                            },
                            onMoveDown = {
                                MusicRepo.moveSource(src.id, false)
                                settingsVersion = MusicRepo.settingsVersion
                            },
                            onVerify = {
                                val ok = MusicRepo.verifySource(src.id)
                                verifyMessage = "「${src.name}」${if (ok) "校验通过" else "校验失败"}"
                                settingsVersion = MusicRepo.settingsVersion
                            },
                            onRename = { newName ->
                                MusicRepo.renameSource(src.id, newName)
                                settingsVersion = MusicRepo.settingsVersion
                            }
                        )
                        // Spacing follows every row, including the last one before the bottom
                        // buttons.
                        Spacer(Modifier.height(10.dp))
                    }
                }
            }

            Spacer(Modifier.height(28.dp))
            // Two equal-width pill buttons, each weighted 1f, shown below the list whether or not
            // any sources exist.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(
                    Modifier.weight(1f).height(50.dp).clip(RoundedCornerShape(50)).background(SourceBlue)
                        .clickable { showOnlineSources = true },
                    contentAlignment = Alignment.Center
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Storefront, null, modifier = Modifier.size(18.dp), tint = Color.White)
                        Spacer(Modifier.size(7.dp))
                        Text("在线音源库", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    }
                }
                Box(
                    Modifier.weight(1f).height(50.dp).clip(RoundedCornerShape(50)).background(Color(0xFFDDE4F5))
                        .clickable { showImportSheet = true },
                    contentAlignment = Alignment.Center
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Add, null, modifier = Modifier.size(18.dp), tint = SourceBlue)
                        Spacer(Modifier.size(7.dp))
                        Text("导入音源", color = SourceBlue, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
            Spacer(Modifier.height(28.dp))
        }
    }
    // Composed after the main column so each open sheet draws over the screen; ImportSourceSheet
    // receives a fixed title and two empty strings, and closing any sheet only resets its flag.
    if (showOnlineSources) OnlineSourceSheet { showOnlineSources = false }
    if (showStrategySheet) SourceStrategySheet { showStrategySheet = false }
    if (showImportSheet) ImportSourceSheet("导入音源", "", "") { showImportSheet = false }
}
