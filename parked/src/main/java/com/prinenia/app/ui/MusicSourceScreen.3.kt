/*
 * Defines the shared color values and a bottom sheet for adding a custom music source, either from
 * a link or from script text. Two tabs share one sheet: the link tab edits `url`, and the code tab
 * edits `code`, which can also be filled from a picked local file. The "import" button reads
 * whichever tab is active and checks the text. It then works out a display name, hands the result
 * to `MusicRepo.addMusicSource` and closes the sheet through `onDismiss`. A single `status` string
 * carries every hint or error back into the layout.
 */
package com.prinenia.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinenia.app.data.MusicRepo
import kotlinx.coroutines.launch

/**
 * Internal so other screens in the module can reuse the same accent, text and secondary-text
 * colors.
 */
internal val SourceBlue = Color(0xFF4D5E8E)
internal val SourceInk = Color(0xFF20222B)
internal val SourceMuted = Color(0xFF7D818C)

// 导入自定义源：链接与代码两种方式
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
                                MusicRepo.addMusicSource(srcName, payload, isCode = tabIndex == 1 && pickedName.isNotBlank())
                                // The sheet closes right after the call, and no result from
                                // `addMusicSource` is checked here.
                                onDismiss()
                            }
                        }
                    },
                ) { Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Filled.Extension, null, modifier = Modifier.size(18.dp), tint = Color.White); Spacer(Modifier.size(7.dp)); Text("导入并校验", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium) } }
            }
        }
    }
}
