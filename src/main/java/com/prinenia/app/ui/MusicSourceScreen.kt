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

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import com.prinenia.app.data.MusicSource
import com.prinenia.app.data.MusicSourceEntry
import com.prinenia.app.data.fetchSourceLibrary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
                        Text(if (MusicRepo.musicSources.isEmpty()) "还没有导入音源" else "没有找到音源", color = SourceInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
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

/*
 * Two stateless selectable controls: a full-width card with a title, a description and a check
 * mark, and a compact pill button. Neither keeps selection state. Callers pass selected and handle
 * onClick, so a tap changes the look only after the caller recomposes with a new value.
 */
@Composable
private fun StrategyOptionCard(
    text: String,
    description: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // clip comes before background and clickable, so both the fill and the touch ripple stay
    // inside the 22dp corners; padding comes last, so the padded area is tappable too.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(if (selected) Color(0xFFC7D3F2) else Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 15.dp),
    ) {
        // weight(1f) gives the text all the width the icon leaves, so long descriptions wrap
        // instead of pushing the check off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = text, color = SourceInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(5.dp))
            Text(text = description, color = SourceMuted, fontSize = 11.sp, lineHeight = 17.sp)
        }
        if (selected) {
            Icon(Icons.Filled.Check, contentDescription = null, tint = SourceBlue, modifier = Modifier.size(30.dp))
        }
    }
}

@Composable
private fun SourceStrategyButton(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // RoundedCornerShape(50) is a percentage, so with the 42dp height the ends are fully round;
    // the caller's modifier comes first so it can set width.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(50))
            .background(if (selected) SourceSoft else Color.Transparent)
            .clickable(onClick = onClick),
    ) {
        // Selection changes only colour and weight; the size stays 13sp.
        Text(
            text = text,
            color = if (selected) SourceBlue else Color(0xFF3B3E47),
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/*
 * A bottom sheet for adding a custom music source, either from a link or from script text. Two
 * tabs share one sheet: the link tab edits `url`, and the code tab
 * edits `code`, which can also be filled from a picked local file. The "import" button reads
 * whichever tab is active and checks the text. It then works out a display name, hands the result
 * to `MusicRepo.addMusicSource` and closes the sheet through `onDismiss`. A single `status` string
 * carries every hint or error back into the layout.
 */
// 导入自定义源：链接与代码两种方式
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ImportSourceSheet(title: String, initialUrl: String, initialName: String, onDismiss: () -> Unit) {
    // Besides choosing which field is shown, this decides whether `url` or `code` becomes the
    // payload when importing.
    var tabIndex by remember { mutableIntStateOf(0) }            // 0=导入链接 1=导入代码
    var url by remember { mutableStateOf(initialUrl) }
    var code by remember { mutableStateOf("") }
    // Set only by the file picker. It drives the picker button label and is the fallback source
    // name on the code tab.
    var pickedName by remember { mutableStateOf("") }
    // Every edit to either field clears this, so an old error disappears as soon as the user
    // types.
    var status by remember { mutableStateOf("") }               // 校验/提示结果
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Skipping the partial state opens the sheet straight to full height, which suits the tall
    // form.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A null uri means the user closed the picker without choosing, so nothing changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // Reading the file may be slow, so it runs in a coroutine tied to this composition, not in
        // the result callback.
        scope.launch {
            val text = MusicRepo.readTextUri(context, uri)
            if (text.isNullOrBlank()) { status = "无法读取该文件"; return@launch }
            // Switching to tab 1 makes the loaded text visible in the code field right away.
            code = text; pickedName = MusicRepo.fileName(context, uri); tabIndex = 1
            status = "已读取文件，点「导入并校验」添加"
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss, sheetState = sheetState, containerColor = Color(0xFFF7F7FB),
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // The height cap plus vertical scrolling keeps the whole form reachable on short screens.
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(max = 700.dp).verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            Text(title, color = SourceInk, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(5.dp))
            Text("兼容 LX Music 的 .js 自定义源；脚本只在取播放地址时运行", color = SourceMuted, fontSize = 12.sp)
            Spacer(Modifier.height(16.dp))

            // 导入链接 / 导入代码 分段切换
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(50)).background(Color.White).padding(3.dp),
            ) {
                SourceStrategyButton("链接", tabIndex == 0, Modifier.weight(1f)) { tabIndex = 0 }
                SourceStrategyButton("代码", tabIndex == 1, Modifier.weight(1f)) { tabIndex = 1 }
            }
            Spacer(Modifier.height(16.dp))

            // Both fields keep their contents across tab switches, because only the visible one is
            // composed while the state lives above.
            if (tabIndex == 0) {
                OutlinedTextField(
                    value = url, onValueChange = { url = it; status = "" }, modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("https://") },
                    leadingIcon = { Icon(Icons.Filled.Link, null) },
                    singleLine = true, shape = RoundedCornerShape(16.dp),
                )
            } else {
                OutlinedTextField(
                    value = code, onValueChange = { code = it; status = "" },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 150.dp, max = 220.dp),
                    placeholder = { Text("粘贴 .js 源码") },
                    shape = RoundedCornerShape(16.dp),
                )
            }
            Spacer(Modifier.height(10.dp))
            Text(
                if (tabIndex == 0)
                    "支持直链、raw.githubusercontent、镜像链接，以及音源站的订阅短链（重复导入即可更新）"
                else "直接粘贴 .js 源码；导入后保存在本机，不联网执行",
                color = SourceMuted, fontSize = 11.sp, lineHeight = 17.sp,
            )
            if (status.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                // Any status containing 失败 is shown in red, and all other statuses use the accent
                // color.
                Text(status, color = if (status.contains("失败")) Color(0xFFB43636) else SourceBlue, fontSize = 11.sp)
            }

            Spacer(Modifier.height(14.dp))
            // 导入文件（本地 .js）
            OutlinedButton(
                onClick = { picker.launch("*/*") }, modifier = Modifier.fillMaxWidth().height(46.dp), shape = RoundedCornerShape(50),
            ) { Text(if (pickedName.isNotBlank()) "已选：$pickedName" else "导入 .js 文件", color = SourceInk, fontSize = 13.sp) }

            Spacer(Modifier.height(18.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                TextButton(onClick = onDismiss, modifier = Modifier.weight(1f)) { Text("取消", color = SourceMuted, fontSize = 14.sp, fontWeight = FontWeight.Medium) }
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier.weight(1f).height(50.dp).clip(RoundedCornerShape(50)).background(SourceBlue).clickable {
                        // Trimming makes whitespace-only input count as blank, and lets a link
                        // with stray spaces pass the scheme check.
                        val payload = (if (tabIndex == 0) url else code).trim()
                        when {
                            payload.isBlank() -> status = "请先粘贴链接或代码"
                            // The scheme check applies only on the link tab. Script text is never
                            // checked for a prefix.
                            tabIndex == 0 && !payload.startsWith("http://") && !payload.startsWith("https://") -> status = "链接需要以 http:// 或 https:// 开头"
                            else -> {
                                // 名称：弹窗传入优先，否则从链接域名/文件名推断，都没有给个默认名
                                val srcName = initialName.ifBlank {
                                    if (tabIndex == 0) payload.substringAfter("://").substringBefore('/').ifBlank { "自定义音源" }
                                    else pickedName.ifBlank { "自定义音源" }
                                }
                                // Runs only after the blank and scheme checks pass. The name
                                // passed in by the caller always wins over a derived one.
                                // The sheet closes once the source is saved; a link that held no source script
                                // leaves it open with the error.
                                MusicRepo.addMusicSource(srcName, payload, isCode = tabIndex == 1 && pickedName.isNotBlank()) { ok ->
                                    if (ok) onDismiss() else status = "导入失败：链接里没有音源脚本"
                                }
                            }
                        }
                    },
                ) { Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Filled.Extension, null, modifier = Modifier.size(18.dp), tint = Color.White); Spacer(Modifier.size(7.dp)); Text("导入并校验", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium) } }
            }
        }
    }
}

/*
 * Shows a modal bottom sheet where the user picks whether playback tries imported custom sources
 * before or after the app's built-in parsing. The sheet reads the current choice from MusicRepo
 * each time it composes, and the cards write the new choice back with setCustomSourceFirst. The
 * two cards use opposite values of the same boolean as their selected flag, so exactly one is
 * always marked. Whether the sheet is shown is up to the caller, which is told through onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SourceStrategySheet(onDismiss: () -> Unit) {
    // Setting skipPartiallyExpanded to true makes the sheet open straight to full height instead
    // of stopping half-way.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Read so the sheet recomposes when the settings change.
    val version = MusicRepo.settingsVersion
    // The cards' clicks only write to MusicRepo, so the marked card and the hint text change only
    // after recomposition reads this value again.
    val customFirst = MusicRepo.customSourceFirst()

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color(0xFFF7F7FB),
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            Text("使用策略", color = SourceInk, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("决定播放时先试哪一类音源", color = SourceMuted, fontSize = 11.sp)
            Spacer(Modifier.height(20.dp))
            StrategyOptionCard(
                text = "内置优先",
                description = "先使用 App 内置解析，失败后再依次尝试自定义音源",
                selected = !customFirst,
                onClick = { MusicRepo.setCustomSourceFirst(false) },
            )
            Spacer(Modifier.height(10.dp))
            StrategyOptionCard(
                text = "自定义优先",
                description = "先使用导入音源，失败后再回退内置解析",
                selected = customFirst,
                onClick = { MusicRepo.setCustomSourceFirst(true) },
            )
            Spacer(Modifier.height(14.dp))
            // The hint follows customFirst: true explains when custom-first pays off, and false
            // explains using custom sources only to cover a few songs.
            Text(
                text = if (customFirst) "适合自建音源更稳定的情况；播放时会优先请求自定义音源。" else "适合只用自定义音源补充少量版权歌；主流歌曲仍走内置解析。",
                color = SourceMuted,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(26.dp))
        }
    }
}

// Strips a trailing version suffix (e.g. "v1.2") from a source name, keeping the name if nothing is left.
private fun sourceBaseName(name: String): String =
    name.replace(Regex("""(?i)(?:[ _-]?v)?\d+(?:\.\d+){0,3}$"""), "")
        .trim()
        .ifBlank { name }

/*
 * Renders one music-source card with its name, version and author, platform chips, quality list,
 * verification line, and controls to enable, reorder, rename, re-verify or remove it. SourceRow
 * holds no copy of the source's data: every change goes out through its callbacks, and the card
 * updates only when the caller passes back a changed MusicSource. The only state it keeps is local
 * to the rename dialog: whether the dialog is open and the draft name. The shared colour constants
 * at the top of this file style the text and icons.
 */
@Composable
private fun SourceRow(
    source: MusicSource,
    onDelete: () -> Unit,
    onEnabledChange: (Boolean) -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onVerify: () -> Unit,
    onRename: (String) -> Unit,
) {
    // Both states are remembered without a key, so newName keeps its first value when the source
    // is renamed elsewhere; the edit button reloads it before opening the dialog.
    val renaming = remember { mutableStateOf(false) }
    val newName = remember { mutableStateOf(source.name) }
    // verifiedAt is read as epoch milliseconds, and zero or negative shows the placeholder
    // instead. For example, a stored time at 9:05 on 3 March 2024 renders as "2024-03-03 09:05" in
    // the device's default time zone.
    val verifyAt = if (source.verifiedAt > 0) {
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(source.verifiedAt))
    } else {
        "尚未校验"
    }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Color(0xFFEFF1F6))
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(SourceSoft),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Filled.Extension, null, Modifier.size(26.dp), tint = Color(0xFF3C4D82))
            }
            Spacer(Modifier.width(12.dp))
            // The weight lets the name column take whatever width is left between the icon and the
            // switch, so long names are cut to one ellipsized line.
            Column(Modifier.weight(1f)) {
                Text(
                    source.name,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = SourceInk
                )
                Spacer(Modifier.height(3.dp))
                // Blank version or author fields are replaced by placeholders, so both being blank
                // gives "v未知 · 未知作者".
                Text(
                    "v${source.version.ifBlank { "未知" }} · ${source.author.ifBlank { "未知作者" }}",
                    fontSize = 11.sp, color = SourceMuted
                )
            }
            // The switch passes the requested state to onEnabledChange and shows only source.enabled, so
            // it does not move until the caller changes the source.
            Switch(checked = source.enabled, onCheckedChange = onEnabledChange)
        }
        // The chip row is built only when there are platforms. It scrolls sideways instead of
        // wrapping when there are too many to fit.
        if (source.platforms.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                source.platforms.forEach {
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(Color(0xFFDDE4F5))
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                    ) { Text(it, fontSize = 10.sp, color = SourceBlue) }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // An empty quality list shows a single placeholder entry. Otherwise the values are joined
        // with slashes, so ["128k", "320k"] becomes "128k / 320k".
        Text(
            "音质：${source.qualities.ifEmpty { listOf("标准") }.joinToString(" / ")}",
            fontSize = 12.sp, color = Color(0xFF3A3D47)
        )
        Spacer(Modifier.height(7.dp))
        // Icon colour and wording depend on enabled, not on verifiedAt. An enabled source shows
        // blue "校验于" plus the time, and a disabled one shows red "校验未通过 ·" plus the time or
        // placeholder.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.Verified,
                null,
                Modifier.size(17.dp),
                tint = if (source.enabled) SourceBlue else Color(0xFFB43636)
            )
            Spacer(Modifier.width(6.dp))
            Text(
                (if (source.enabled) "校验于 " else "校验未通过 · ") + verifyAt,
                fontSize = 11.sp,
                color = if (source.enabled) SourceBlue else Color(0xFFB43636)
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The reorder buttons are active only for enabled sources. Rename, re-verify and
            // remove stay active in both states.
            IconButton(onClick = onMoveUp, enabled = source.enabled) {
                Icon(Icons.Filled.KeyboardArrowUp, "上移", tint = SourceBlue)
            }
            IconButton(onClick = onMoveDown, enabled = source.enabled) {
                Icon(Icons.Filled.KeyboardArrowDown, "下移", tint = SourceBlue)
            }
            // Resetting the draft here discards any unsaved edit from an earlier dialog that was
            // dismissed.
            IconButton(onClick = {
                newName.value = source.name
                renaming.value = true
            }) {
                Icon(Icons.Filled.Edit, "重命名", tint = SourceBlue)
            }
            Spacer(Modifier.weight(1f))
            // clickable comes before padding in the chain, so the padded area is part of the touch
            // target too.
            Text(
                "重新校验",
                modifier = Modifier
                    .clickable(onClick = onVerify)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                color = SourceBlue,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
            IconButton(onClick = onDelete) {
                Icon(Icons.Filled.DeleteSweep, "移除", tint = SourceBlue)
            }
        }
    }
    // The dialog sits outside the card's Column but is still emitted by SourceRow, and it stays
    // open while renaming is true.
    if (renaming.value) {
        // Saving passes the draft to onRename without checking it, so an empty or unchanged name
        // is still sent. Dismissing or cancelling only closes the dialog.
        AlertDialog(
            onDismissRequest = { renaming.value = false },
            confirmButton = {
                TextButton(onClick = {
                    onRename(newName.value)
                    renaming.value = false
                }) { Text("保存") }
            },
            dismissButton = {
                TextButton(onClick = { renaming.value = false }) { Text("取消") }
            },
            title = { Text("重命名音源") },
            text = {
                OutlinedTextField(
                    newName.value,
                    { newName.value = it.take(30) },
                    label = { Text("音源名称") },
                    singleLine = true
                )
            }
        )
    }
}

/*
 * Shows a bottom sheet that loads the online script library once, lets the user narrow it by text
 * and by whether older versions show, and downloads a chosen entry on tap. Loading, filtering and
 * importing share a handful of remembered state values. The repository calls run in coroutines,
 * and their outcome comes back to the user only as the loading flag, the entry list and a single
 * status message line.
 */
/**
 * Needs the experimental opt-in because ModalBottomSheet and its sheet state are experimental
 * Material 3 APIs; onDismiss is handed straight to the sheet's dismiss request.
 */
@OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun OnlineSourceSheet(onDismiss: () -> Unit) {
        // The full fetched library. It stays empty when the fetch fails, so the list then shows a
        // count of 0.
        var entries by remember { mutableStateOf(emptyList<MusicSourceEntry>()) }
        // Starts true so the spinner shows on first frame, before the effect has begun.
        var loading by remember { mutableStateOf(true) }
        var query by remember { mutableStateOf("") }
        // The single status line, shared by load errors, import success and import failure; blank
        // hides it.
        var message by remember { mutableStateOf("") }
        // Holds the url of the entry being imported, or an empty string when none is, which is how
        // each row knows whether it is busy.
        var importing by remember { mutableStateOf("") }
        var showHistory by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping
        // halfway.
        val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)

        // The Unit key runs the fetch once per time the sheet enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            loading = true
            // runCatching keeps a network error from crashing the sheet; the failure becomes a
            // message built from the exception text, or a fixed fallback when that text is null.
            val result = runCatching { MusicRepo.fetchSourceLibrary() }
            result.exceptionOrNull()?.let { message = "音源库加载失败：${it.message ?: "网络异常"}" }
            // loading is cleared only after entries is set, so the list never renders briefly with
            // stale content.
            entries = result.getOrElse { emptyList() }
            loading = false
        }

        // Without history only the newest version of each script is kept, then the query filters by name, category or version
        val filtered = remember(entries, query, showHistory) { query.trim().let { trimmedQuery -> (if (showHistory) entries else entries.groupBy { sourceBaseName(it.name).lowercase() }.values.mapNotNull { items -> items.maxByOrNull { it.time } }).let { latest -> if (trimmedQuery.isBlank()) latest else latest.filter { it.name.contains(trimmedQuery, true) || it.category.contains(trimmedQuery, true) || it.version.contains(trimmedQuery, true) } }.sortedBy { it.name.lowercase() }
                    }
                }

        // Note on the filter above: with history off, two entries sharing a base name with times 5
        // and 9 reduce to the one with time 9. The query is case-insensitive, so "pop" also
        // matches category "Pop".
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = state,
            containerColor = Color(0xFFF7F7FB),
            dragHandle = { BottomSheetDefaults.DragHandle() }
        ) {
            // Limits the content to 90% of the screen height so the LazyColumn below has a bounded
            // space to take with weight.
            Column(Modifier.fillMaxWidth().fillMaxHeight(0.9f).padding(horizontal = 20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("在线音源库", color = SourceInk, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(3.dp))
                        Text("来自 77f77 音源站，点「导入」即下载并校验", color = SourceMuted, fontSize = 11.sp)
                    }
                }
                Spacer(Modifier.height(14.dp))
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    placeholder = { Text("搜索音源") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                )
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("显示历史版本", color = SourceInk, fontSize = 13.sp)
                        Text(
                            if (showHistory) "显示同一脚本的所有历史版本" else "关闭时每个脚本只保留最新一版",
                            color = SourceMuted,
                            fontSize = 10.sp
                        )
                    }
                    Switch(checked = showHistory, onCheckedChange = { showHistory = it })
                }
                Spacer(Modifier.height(6.dp))
                Text("共 ${filtered.size} 个", color = SourceMuted, fontSize = 12.sp)
                if (message.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    // Both failure texts contain the same failure word, so that word alone decides
                    // whether the line turns red.
                    Text(message, color = if (message.contains("失败")) Color(0xFFB43636) else SourceBlue, fontSize = 11.sp)
                }
                if (loading) {
                    Box(Modifier.fillMaxWidth().height(160.dp), Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(26.dp), strokeWidth = 2.dp)
                    }
                } else {
                    // weight(1f) lets the list fill the space left between the header and the
                    // bottom spacer.
                    LazyColumn(Modifier.weight(1f)) {
                        // Rows are keyed by url, so a row and its busy flag follow the entry when
                        // filtering or sorting moves it.
                        items(filtered, key = { it.url }) { entry ->
                            val busy = importing == entry.url
                            SourceEntryRow(entry = entry, busy = busy,
                                onImport = {
                                    if (!busy) {
                                        importing = entry.url
                                        message = ""
                                        // The scope is tied to this composable, so closing the
                                        // sheet cancels an import still in flight.
                                        scope.launch {
                                            runCatching {
                                                MusicRepo.downloadSource(entry)
                                            }.onSuccess {
                                                message = "已导入 ${entry.name}"
                                            }.onFailure {
                                                message = "导入失败：${it.message ?: "网络异常"}"
                                            }
                                            // Reset runs after success and after failure alike, so
                                            // the busy indicator always clears.
                                            importing = ""
                                        }
                                    }
                                }
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
            }
        }
    }

/*
 * Wraps single reads and writes of the screen's Compose state holders in small helpers, and passes
 * a document chosen in the picker to an import coroutine. Each setter only assigns the holder's
 * value, so any composable reading that holder is recomposed. The picker callback hands its name,
 * index, content and notification holders unchanged to importSourceFromUri.
 */
/**
 * The value is stored with no range check, so any Int, including a negative one, reaches readers
 * of this holder.
 */
private fun setScreenIndex(target: MutableIntState, value: Int) {
    target.value = value
}

private fun setScreenText(target: MutableState<String>, value: String) {
    target.value = value
}

private fun readImportIndex(source: MutableIntState): Int = source.value

private fun readImportText(source: MutableState<String>): String = source.value

private fun setScreenSelection(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setImportText(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setRowText(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setOnlineEntries(target: MutableState<List<MusicSourceEntry>>, value: List<MusicSourceEntry>) {
    target.value = value
}

private fun setOnlineText(target: MutableState<String>, value: String) {
    target.value = value
}

/**
 * Internal helpers like this one can be called from elsewhere in the module, while the private
 * ones are reachable only in this file.
 */
internal fun setOnlineField(target: MutableState<String>, value: String) {
    target.value = value
}

internal fun readImportNote(source: MutableState<String>): String = source.value

internal fun setImportNote(target: MutableState<String>, value: String) {
    target.value = value
}

internal fun setImportUri(target: MutableState<String>, value: String) {
    target.value = value
}

private fun readImportUri(source: MutableState<String>): String = source.value

internal fun setOnlineKeyword(target: MutableState<String>, value: String) {
    target.value = value
}

private fun readImportKind(source: MutableState<String>): String = source.value

internal fun setImportIndex(target: MutableIntState, value: Int) {
    target.value = value
}

internal fun setImportKind(target: MutableState<String>, value: String) {
    target.value = value
}

// Called by the document picker; a null uri means nothing was picked.
private fun importFromPicker(
    scope: CoroutineScope,
    context: Context,
    name: MutableState<String>,
    kind: MutableIntState,
    content: MutableState<String>,
    notification: MutableState<String>,
    uri: android.net.Uri?
) {
    // When the uri is null no coroutine starts, so every holder keeps its current value.
    if (uri != null) {
        // launch returns at once, so the callback does not block. The import runs later in the
        // given scope and is cancelled along with that scope.
        scope.launch { importSourceFromUri(uri, context, name, kind, content, notification) }
    }
}
