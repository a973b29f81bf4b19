/*
 * Shows a bottom sheet for choosing the app-wide font style, with six cards in rows of two, and
 * passes the chosen style and a custom font file path to onApply. The selection and the custom
 * path are local state, seeded from current and currentPath. Tapping the Custom card with no
 * usable file opens the system document picker instead of selecting. copyFontToPrivate copies the
 * picked file into the app's private fonts folder, and the sheet switches to Custom only when that
 * copy succeeds. Each card previews its own font through museFontFamily with the shared custom
 * path. Nothing reaches the caller until Apply is pressed; Cancel and dismiss only call onDismiss.
 */
package com.prinenia.app.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinenia.app.data.AppFontStyle
import java.io.File

/**
 * 风格字体选择器 —— 两列卡片 / 应用 / 取消。
 *
 * 「自定义」卡：未选字体时，点它直接打开文件选择器，选完即选中；
 *   已选过字体后，正常把它当一个卡片——点它切到自定义字体。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MuseFontSheet(
    current: AppFontStyle,
    currentPath: String,
    onDismiss: () -> Unit,
    onApply: (AppFontStyle, String) -> Unit,
) {
    // With skipPartiallyExpanded set, the sheet opens straight to full height instead of stopping
    // halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val ctx = LocalContext.current
    // Keyed on current, so a new style from the caller resets the local choice and drops any tap
    // that was not applied.
    var selected by remember(current) { mutableStateOf(current) }
    // Keyed on currentPath, so a new applied path from the caller replaces any picked but
    // unapplied path.
    var customPath by remember(currentPath) { mutableStateOf(currentPath) }

    // The callback receives a null uri when the user backs out of the picker, and then nothing
    // changes.
    val fontPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            // This passes currentPath, the applied font, rather than customPath, so the copy never
            // overwrites the applied file. If custom_font.ttf is applied, a pick lands in
            // custom_font_2.ttf, and a second pick in the same sheet overwrites that same file.
            val dest = copyFontToPrivate(ctx, uri, currentPath)
            if (dest != null) {
                customPath = dest.absolutePath
                // Custom is selected only after a successful copy, so a failed pick leaves the
                // previous selection in place.
                selected = AppFontStyle.Custom
            } else {
                // A null result from the copy, whether from an unreadable stream, an exception or
                // an empty file, ends up here.
                Toast.makeText(ctx, "这个字体文件读取失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // 加上自定义后一共六个，正好两列三行
    val options = listOf(
        AppFontStyle.Default,
        AppFontStyle.Serif,
        AppFontStyle.Monospace,
        AppFontStyle.Handwriting,
        AppFontStyle.Josefin,
        AppFontStyle.Custom,
    )

    // 内容过高时容器可滚动,底部「取消/应用」不会被切掉。
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color(0xFFF4F5FA),
        dragHandle = { MuseSheetDragHandle() },
    ) {
        // The scroll state is remembered, so recomposition while picking does not jump the list
        // back to the top.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp)
                .padding(bottom = 30.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "选择字体样式",
                color = ink,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            Text("预设字体或自定义字体文件", color = inkMuted, fontSize = 12.sp)
            Spacer(Modifier.height(18.dp))

            // chunked(2) turns the six options into three rows of two; with an odd count, the last
            // row would hold one card.
            options.chunked(2).forEach { row ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { style ->
                        FontChoiceCard(
                            style = style,
                            selected = selected == style,
                            path = customPath,
                            modifier = Modifier.weight(1f),
                            onClick = {
                                // 自定义还没选过字体 —— 点它直接弹选择器,并且不切「当前选中」
                                val needsPick = style == AppFontStyle.Custom &&
                                    (customPath.isBlank() || !File(customPath).isFile)
                                if (needsPick) {
                                    fontPicker.launch(
                                        arrayOf(
                                            "font/ttf", "font/otf",
                                            "application/octet-stream", "*/*",
                                        )
                                    )
                                } else {
                                    // This branch covers any other card, or Custom once a file
                                    // exists. It only changes the highlight; nothing is applied
                                    // until Apply.
                                    selected = style
                                }
                            },
                        )
                    }
                    // Fills the empty half of a one-card row so that card keeps the same width as
                    // the cards in full rows.
                    if (row.size == 1) Spacer(Modifier.weight(1f))  // 末尾单独一张时占位
                }
                Spacer(Modifier.height(12.dp))
            }

            Spacer(Modifier.height(2.dp))
            // After a pick through this sheet, the hint reads "自定义字体：custom_font.ttf" or
            // "custom_font_2.ttf", the two names the copy takes.
            val hint = if (selected == AppFontStyle.Custom && customPath.isNotBlank()) {
                "自定义字体：${File(customPath).name}"
            } else "字体会应用到整个 App，播放器里的歌词高光和模糊效果保持不变。"
            Text(hint, color = inkMuted, fontSize = 11.sp)
            Spacer(Modifier.height(12.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onDismiss) { Text("取消", color = inkMuted) }
                Spacer(Modifier.width(6.dp))
                // Apply is disabled only for Custom with a blank path. For example, Serif with an
                // empty customPath stays enabled, because its onApply call does not use the path.
                TextButton(
                    // 自定义没选过字体就不让点应用
                    enabled = selected != AppFontStyle.Custom || customPath.isNotBlank(),
                    onClick = { onApply(selected, customPath) },
                ) { Text("应用", color = musicBlue) }
            }
        }
    }
}

/** 单张字体候选卡——上行字体名、下行「永 Aa 123」预览。 */
@Composable
private fun FontChoiceCard(
    style: AppFontStyle,
    selected: Boolean,
    path: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Every card receives the shared path, so once a file is picked the Custom card previews it
    // right away.
    val previewFamily = museFontFamily(style, path)
    val shape = RoundedCornerShape(18.dp)
    // clip comes before background and clickable, so both the fill and the ripple follow the
    // rounded shape. padding comes last, so it insets the content without shrinking the tap area.
    Box(
        modifier = modifier
            .height(104.dp)
            .clip(shape)
            .background(cardWhite)
            .border(
                width = if (selected) 1.5.dp else 0.dp,
                color = if (selected) musicBlue else Color.Transparent,
                shape = shape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The label uses the preview family, so each card's name also shows the font it stands
            // for.
            Text(
                style.label,
                color = if (selected) musicBlue else ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = previewFamily,
                maxLines = 1,
            )
            Spacer(Modifier.height(8.dp))
            // The sample mixes a CJK character, Latin letters and digits, so it shows whether the
            // font covers each kind.
            Text(
                "永 Aa 123",
                color = inkMuted,
                fontSize = 13.sp,
                fontFamily = previewFamily,
            )
        }
    }
}

/** 把用户选中的字体文件复制到 App 私有目录。 */
private fun copyFontToPrivate(ctx: Context, uri: Uri, appliedPath: String): File? = runCatching {
    // A pick is copied to whichever of two fixed files the applied font does not use, so a
    // cancelled sheet or a failed copy leaves the applied font as it was. Any exception while
    // copying becomes a null result through getOrNull.
    val dir = File(ctx.filesDir, "fonts").also { it.mkdirs() }
    // Of the two fixed names, this picks the one the applied font is not using, so successive
    // picks alternate between them.
    val dest = File(dir, "custom_font.ttf").let { if (it.absolutePath == appliedPath) File(dir, "custom_font_2.ttf") else it }
    // openInputStream may return null. Because runCatching is inline, the return null exits
    // copyFontToPrivate directly.
    ctx.contentResolver.openInputStream(uri)?.use { input ->
        dest.outputStream().use { output -> input.copyTo(output) }
    } ?: return null
    // A zero-length copy counts as a failure, so the caller shows the toast instead of selecting
    // an empty font.
    if (dest.length() > 0) dest else null
}.getOrNull()
