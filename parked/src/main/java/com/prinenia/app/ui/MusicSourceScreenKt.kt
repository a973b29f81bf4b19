/*
 * Shows a modal bottom sheet where the user picks whether playback tries imported custom sources
 * before or after the app's built-in parsing. The sheet reads the current choice from MusicRepo
 * each time it composes, and the cards write the new choice back with setCustomSourceFirst. The
 * two cards use opposite values of the same boolean as their selected flag, so exactly one is
 * always marked. Whether the sheet is shown is up to the caller, which is told through onDismiss.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinenia.app.data.MusicRepo
import kotlin.text.Regex

private val SourceMuted = Color(0xFF7D818C)

private val SourceInk = Color(0xFF20222B)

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
                title = "内置优先",
                description = "先使用 App 内置解析，失败后再依次尝试自定义音源",
                selected = !customFirst,
                onClick = { MusicRepo.setCustomSourceFirst(false) },
            )
            Spacer(Modifier.height(10.dp))
            StrategyOptionCard(
                title = "自定义优先",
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
