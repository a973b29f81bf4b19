/*
 * Shows a bottom sheet that loads the online script library once, lets the user narrow it by text
 * and by whether older versions show, and downloads a chosen entry on tap. Loading, filtering and
 * importing share a handful of remembered state values. The repository calls run in coroutines,
 * and their outcome comes back to the user only as the loading flag, the entry list and a single
 * status message line.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSourceEntry
import kotlinx.coroutines.launch

/**
 * Shared palette for the sheet: blue for success status, ink for titles, muted grey for secondary
 * text and counts.
 */
private val SourceBlue = Color(0xFF4D5E8E)
private val SourceInk = Color(0xFF20222B)
private val SourceMuted = Color(0xFF7D818C)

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
        val filtered = remember(entries, query, showHistory) { query.trim().let { okQuery -> (if (showHistory) entries else entries.groupBy { sourceBaseName(it.name).lowercase() }.values.mapNotNull { items -> items.maxByOrNull { it.time } }).let { latest -> if (okQuery.isBlank()) latest else latest.filter { it.name.contains(okQuery, true) || it.category.contains(okQuery, true) || it.version.contains(okQuery, true) } }.sortedBy { it.name.lowercase() }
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
