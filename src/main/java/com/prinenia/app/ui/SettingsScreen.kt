/*
 * Lists the app's appearance and interaction settings, together with links to the music, source,
 * offline and about screens. Each row reads its current value straight from LocalStore, and the
 * uiVersion read at the top makes the screen recompose after any setter runs. The dialog string
 * selects at most one dialog, while the font sheet has its own flag. Enum pickers convert between
 * ordinal and entries index, sliders commit only on release, and the two text dialogs keep an
 * unsaved draft until confirmed.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Animation
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.ColorLens
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FontDownload
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.Gesture
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.RoundedCorner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinenia.app.data.AnnouncementRepo
import com.prinenia.app.data.AppFontStyle
import com.prinenia.app.data.IconShape
import com.prinenia.app.data.LocalStore
import com.prinenia.app.data.PageTransition
import com.prinenia.app.data.PaletteId
import com.prinenia.app.data.PlayerStyle
import com.prinenia.app.data.ThemeMode
import kotlin.math.roundToInt

/** 设置：LocalStore 里的外观与交互偏好、公告源，以及音乐设置、音源、离线音乐与关于的入口。 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenMusicSettings: () -> Unit,
    onOpenSource: () -> Unit,
    onOpenOffline: () -> Unit,
    onOpenAbout: () -> Unit,
) {
    // Every LocalStore setter bumps uiVersion, so reading it here redraws the rows after a change.
    LocalStore.uiVersion
    // Names the open dialog; "" or any unmatched name shows none.
    var dialog by remember { mutableStateOf("") }
    var fontSheet by remember { mutableStateOf(false) }
    // Draft hex text, refilled from the stored color each time its row is tapped.
    var colorText by remember { mutableStateOf("") }
    // Draft URL for the announcement source, refilled from the saved value when its row opens the
    // dialog.
    var sourceText by remember { mutableStateOf("") }
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(Modifier.padding(horizontal = 20.dp)) { ScreenTitle("设置", "外观、交互与各项入口", onBack) }
        Spacer(Modifier.height(12.dp))
        // Navigation rows pass an empty value, so only the title and subtitle show.
        MusicSettingsRow(Icons.Filled.LibraryMusic, "音乐设置", "音质、通知、歌词翻译与账号", "", onOpenMusicSettings)
        MusicSettingsRow(Icons.Filled.Extension, "音源管理", "导入与排序自定义音源", "", onOpenSource)
        MusicSettingsRow(Icons.Filled.FileDownload, "离线音乐", "导入本地音频，管理已下载歌曲", "", onOpenOffline)
        SettingsGroup("外观")
        MusicSettingsRow(Icons.Filled.DarkMode, "主题模式", "亮色、暗色或跟随系统", LocalStore.getThemeMode().label) { dialog = "theme" }
        MusicSettingsRow(Icons.Filled.Palette, "主题色", "界面的主色调", LocalStore.getPalette().label) { dialog = "palette" }
        // Built from the current background and primary on each composition, so it follows palette
        // and mode changes.
        with(PalettePreview(appBg, musicBlue)) { PalettePreviewSwatch() }
        // The custom color row appears only while the Custom palette is selected.
        if (LocalStore.getPalette() == PaletteId.Custom) {
            MusicSettingsRow(Icons.Filled.ColorLens, "自定义色值", "输入十六进制颜色，如 #B14FA0", colorHex(LocalStore.getCustomColor())) {
                colorText = colorHex(LocalStore.getCustomColor())
                dialog = "color"
            }
        }
        MusicSettingsRow(Icons.Filled.Category, "图标形态", "图标徽章的外形", LocalStore.getIconShape().label) { dialog = "shape" }
        // Fifteen steps split 0 to 32 dp into sixteen intervals, so the slider stops every 2 dp.
        // The write also rounds to a whole dp, and the label shows the rounded value.
        SliderRow(Icons.Filled.RoundedCorner, "圆角大小", "${LocalStore.getCornerDp().roundToInt()} dp", LocalStore.getCornerDp(), 0f..32f, 15) {
            LocalStore.setCornerDp(it.roundToInt().toFloat())
        }
        MusicSettingsRow(Icons.Filled.FontDownload, "字体样式", "内置字体或导入字体文件", LocalStore.getFontStyle().label) { fontSheet = true }
        // Eight steps split 0.85 to 1.3 into nine 0.05 intervals, and the write snaps to the
        // nearest 0.05. For example, a float of 1.1499 becomes 23 / 20 = 1.15, and the label shows
        // 115%.
        SliderRow(Icons.Filled.FormatSize, "字号缩放", "${(LocalStore.getFontScale() * 100).roundToInt()}%", LocalStore.getFontScale(), 0.85f..1.3f, 8) {
            LocalStore.setFontScale((it * 20).roundToInt() / 20f)
        }
        // Unlike the sliders, the switch writes at once.
        MusicSwitchRow(Icons.Filled.Gesture, "预测性返回", "返回手势时页面随手指缩小", LocalStore.getPredictiveBack()) {
            LocalStore.setPredictiveBack(it)
        }
        // The subtitle is the chosen transition's description rather than fixed text.
        MusicSettingsRow(Icons.Filled.Animation, "页面切换动效", LocalStore.getPageTransition().desc, LocalStore.getPageTransition().label) { dialog = "transition" }
        MusicSettingsRow(Icons.Filled.PlayCircle, "播放器样式", "播放页的封面样式", LocalStore.getPlayerStyle().label) { dialog = "player" }
        SettingsGroup("其他")
        // The subtitle shows the saved source URL, or a default label when it is blank.
        MusicSettingsRow(Icons.Filled.Campaign, "公告源", AnnouncementRepo.sourceUrl(context).ifBlank { "默认公告源" }, "") {
            sourceText = AnnouncementRepo.sourceUrl(context)
            dialog = "announcement"
        }
        MusicSettingsRow(Icons.Filled.Info, "关于 MUSE", "版本、开发团队与开源许可", "", onOpenAbout)
        Spacer(Modifier.height(30.dp))
    }
    // Shared by every dialog below. Clearing the name removes the dialog on the next composition.
    val close = { dialog = "" }
    when (dialog) {
        "theme" -> ChoiceDialog("主题模式", ThemeMode.entries.map { it.label }, LocalStore.getThemeMode().ordinal, close) {
            LocalStore.setThemeMode(ThemeMode.entries[it]); close()
        }
        "palette" -> ChoiceDialog("主题色", PaletteId.entries.map { it.label }, LocalStore.getPalette().ordinal, close) {
            LocalStore.setPalette(PaletteId.entries[it]); close()
        }
        "transition" -> ChoiceDialog("页面切换动效", PageTransition.entries.map { it.label }, LocalStore.getPageTransition().ordinal, close) {
            LocalStore.setPageTransition(PageTransition.entries[it]); close()
        }
        "shape" -> ChoiceDialog("图标形态", IconShape.entries.map { it.label }, LocalStore.getIconShape().ordinal, close) {
            LocalStore.setIconShape(IconShape.entries[it]); close()
        }
        "player" -> ChoiceDialog("播放器样式", PlayerStyle.entries.map { it.label }, LocalStore.getPlayerStyle().ordinal, close) {
            LocalStore.setPlayerStyle(PlayerStyle.entries[it]); close()
        }
        "color" -> {
            // #RRGGBB (alpha forced opaque) or #AARRGGBB; anything else keeps the dialog open.
            val parsed = colorText.trim().removePrefix("#").let { if (it.length == 6) "FF$it" else it }
                .takeIf { it.length == 8 }?.toLongOrNull(16)?.toInt()
            // parsed is recomputed on each keystroke, and the confirm button is enabled only when
            // it is non-null. For "#B14FA0", the prefix is dropped and FF is added. "FFB14FA0"
            // then parses as a Long and narrows to the ARGB Int. A five-digit entry yields null.
            AlertDialog(
                onDismissRequest = close,
                title = { Text("自定义颜色") },
                text = { OutlinedTextField(colorText, { colorText = it }, singleLine = true, label = { Text("#RRGGBB") }) },
                confirmButton = { TextButton({ parsed?.let { LocalStore.setCustomColor(it); close() } }, enabled = parsed != null) { Text("确定") } },
                dismissButton = { TextButton(close) { Text("取消") } }
            )
        }
        // A blank entry is saved as blank, so the announcement list goes back to the default source.
        "announcement" -> AlertDialog(
            onDismissRequest = close,
            title = { Text("公告源") },
            text = { OutlinedTextField(sourceText, { sourceText = it }, singleLine = true, label = { Text("公告 JSON 直链，留空用默认") }) },
            confirmButton = { TextButton({ AnnouncementRepo.saveSourceUrl(context, sourceText); close() }) { Text("确定") } },
            dismissButton = { TextButton(close) { Text("取消") } }
        )
    }
    // Only the Custom style stores the chosen path, and other styles leave the saved path as it
    // was. Either way, the sheet closes after the pick.
    if (fontSheet) {
        MuseFontSheet(LocalStore.getFontStyle(), LocalStore.getCustomFontPath(), { fontSheet = false }) { style, path ->
            if (style == AppFontStyle.Custom) LocalStore.setCustomFontPath(path)
            LocalStore.setFontStyle(style)
            fontSheet = false
        }
    }
}

/**
 * Masks off the alpha byte and prints six uppercase, zero-padded hex digits: 0xFFB14FA0 gives
 * "#B14FA0" and 0xFF0000FF gives "#0000FF".
 */
private fun colorHex(color: Int): String = "#%06X".format(color and 0xFFFFFF)

/** 当前配色的小样：页面底色上的主色圆点与文字。 */
@Composable
private fun PalettePreview.PalettePreviewSwatch() {
    // A pill-shaped chip with 50 percent corners, filled with the page background and holding a
    // primary-colored dot and caption.
    Row(
        Modifier.padding(start = 74.dp, bottom = 8.dp).clip(RoundedCornerShape(50)).background(bg)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(12.dp).clip(CircleShape).background(accent))
        Text("  当前配色", color = accent, fontSize = 11.sp)
    }
}

@Composable
private fun SettingsGroup(title: String) {
    // Section header drawn in the current primary color.
    Text(title, Modifier.padding(start = 20.dp, top = 18.dp, bottom = 4.dp), color = musicBlue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/** 带滑块的设置行；松手时写入。 */
@Composable
private fun SliderRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, value: String,
    current: Float, range: ClosedFloatingPointRange<Float>, steps: Int, onDone: (Float) -> Unit,
) {
    // Local slider position, reset whenever the stored value changes. Dragging only moves this
    // copy, and onDone runs once on release. If onDone stores a rounded value, the new current
    // resets the position, so the thumb snaps to what was saved.
    var dragging by remember(current) { mutableStateOf(current) }
    Column(Modifier.padding(bottom = 4.dp)) {
        // The row is display-only here, so its click does nothing.
        MusicSettingsRow(icon, title, "拖动滑块调整", value) {}
        Slider(dragging, { dragging = it }, Modifier.padding(horizontal = 20.dp), valueRange = range, steps = steps,
            onValueChangeFinished = { onDone(dragging) })
    }
}
