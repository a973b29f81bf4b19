/*
 * Shows the music settings as one scrolling column and opens at most one picker at a time. The
 * string state dialog names the open picker. Rows set it, the when block after the column turns it
 * into a dialog, and every pick writes through MusicRepo and then sets it back to "". The leading
 * rows come from MusicSettingsContent, which is handed the same dialog and version states, so it
 * can open pickers on this screen too. ChoiceDialog is the single-choice dialog used here and in
 * SettingsScreen.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinenia.app.data.MusicPlatform
import com.prinenia.app.data.MusicRepo

/** 音乐设置：音质、同时播放、离线音乐、播放通知、记住上次听歌、翻译语言、默认平台，以及账号与音源入口。 */
@Composable
fun MusicSettingsScreen(onBack: () -> Unit, onOpenAccount: () -> Unit, onOpenSource: () -> Unit, onOpenOffline: () -> Unit) {
    // Only used as a key and argument for the remembered settings content below.
    val context = LocalContext.current
    // dialog names the open picker ("" = none); version follows MusicRepo.settingsVersion.
    val dialog = remember { mutableStateOf("") }
    val version = remember { mutableIntStateOf(MusicRepo.settingsVersion) }
    // Draft text for the language dialog. It is refilled from the saved language each time the row
    // is tapped, so reopening the dialog shows the stored code rather than an earlier unsaved
    // edit.
    val customLanguage = remember { mutableStateOf("") }
    // Rebuilt only when onOpenOffline or context changes. The dialog and version holders are
    // passed as objects, so the content writes to the same state this screen reads.
    val content = remember(onOpenOffline, context) { MusicSettingsContent(onOpenOffline, context, dialog, version) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(Modifier.padding(horizontal = 20.dp)) { ScreenTitle("音乐设置", "播放、通知与歌词翻译", onBack) }
        Spacer(Modifier.height(12.dp))
        content()
        // The value column shows the stored code, and the click seeds the draft before opening the
        // dialog.
        MusicSettingsRow(Icons.Filled.Translate, "翻译语言", "歌词翻译的目标语言代码", MusicRepo.translationLanguage()) {
            customLanguage.value = MusicRepo.translationLanguage()
            dialog.value = "language"
        }
        MusicSettingsRow(Icons.Filled.LibraryMusic, "默认平台", "首页、搜索、榜单与我的歌单使用的平台", MusicRepo.defaultPlatform().label) { dialog.value = "platform" }
        MusicSettingsRow(Icons.Filled.AccountCircle, "账号", "登录 QQ 音乐 / 网易云音乐", "", onOpenAccount)
        MusicSettingsRow(Icons.Filled.Extension, "音源管理", "导入与排序自定义音源", "", onOpenSource)
        Spacer(Modifier.height(30.dp))
    }
    // Any other value, including "", shows no dialog.
    when (dialog.value) {
        "quality" -> {
            val qualities = listOf("128k", "320k", "flac", "flac24bit")
            // indexOf returns -1 when the stored quality is not one of the four options, and then
            // no radio button is marked. The picked index maps back through the same list.
            ChoiceDialog("默认音质", qualities, qualities.indexOf(MusicRepo.defaultQuality()), { dialog.value = "" }) {
                MusicRepo.setDefaultQuality(qualities[it])
                dialog.value = ""
            }
        }
        "concurrent" -> ChoiceDialog("同时播放", listOf("允许", "不允许"), if (MusicRepo.allowConcurrent()) 0 else 1, { dialog.value = "" }) {
            // Option order fixes the meaning: index 0 is allow and index 1 is disallow.
            MusicRepo.setAllowConcurrent(it == 0)
            dialog.value = ""
        }
        "platform" -> ChoiceDialog("默认平台", MusicPlatform.entries.map { it.label }, MusicPlatform.entries.indexOf(MusicRepo.defaultPlatform()), { dialog.value = "" }) {
            // Labels and the selected index both come from MusicPlatform.entries, so the picked
            // index maps straight back to the same entry.
            MusicRepo.setDefaultPlatform(MusicPlatform.entries[it])
            dialog.value = ""
        }
        "language" -> AlertDialog(
            onDismissRequest = { dialog.value = "" },
            title = { Text("翻译语言") },
            text = {
                OutlinedTextField(customLanguage.value, { customLanguage.value = it }, singleLine = true,
                    label = { Text("语言代码，如 zh-CN、en、ja") })
            },
            confirmButton = { MusicSettingsLanguageButton(customLanguage, dialog)() },
            dismissButton = { TextButton({ dialog.value = "" }) { Text("取消") } }
        )
    }
}

/** 单选弹窗：每项一行，点选即回调所选下标。 */
@Composable
internal fun ChoiceDialog(title: String, options: List<String>, selected: Int, onDismiss: () -> Unit, onPick: (Int) -> Unit) {
    // The dialog never closes by itself. Tapping a row only calls onPick, so each caller clears
    // its own dialog state there, and the single button calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Long option lists scroll inside the dialog.
                options.forEachIndexed { i, label ->
                    Row(Modifier.fillMaxWidth().clickable { onPick(i) }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A selected value outside the option indices leaves every button
                        // unchecked. The row and its button report the same index.
                        RadioButton(selected = i == selected, onClick = { onPick(i) })
                        Text(label, color = musicTitle, fontSize = 15.sp)
                    }
                }
            }
        },
        confirmButton = { TextButton(onDismiss) { Text("取消") } }
    )
}
