/*
 * Renders one music-source card with its name, version and author, platform chips, quality list,
 * verification line, and controls to enable, reorder, rename, re-verify or remove it. SourceRow
 * holds no copy of the source's data: every change goes out through its callbacks, and the card
 * updates only when the caller passes back a changed MusicSource. The only state it keeps is local
 * to the rename dialog: whether the dialog is open and the draft name. The shared colour constants
 * at the end style the text and icons.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinenia.app.data.MusicSource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
private fun SourceRow(
    source: MusicSource,
    onRemove: () -> Unit,
    onToggle: (Boolean) -> Unit,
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
                    .background(Color(0xFFC9D6F4)),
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
            // The switch passes the requested state to onToggle and shows only source.enabled, so
            // it does not move until the caller changes the source.
            Switch(checked = source.enabled, onCheckedChange = onToggle)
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
            IconButton(onClick = onRemove) {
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
/**
 * Shared blue used for chips, the verification line and action icons.
 */
val SourceBlue = Color(0xFF4D5E8E)
val SourceInk = Color(0xFF20222B)
val SourceMuted = Color(0xFF7D818C)
