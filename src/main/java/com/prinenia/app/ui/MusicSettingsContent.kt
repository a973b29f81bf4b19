/*
 * Shows five settings rows and reads each current value from MusicRepo whenever this composes. The
 * two picker rows only set `dialog` to a key string ("quality" or "concurrent"), so whatever reads
 * that state opens the matching chooser. The offline row calls the passed callback. Both switches
 * write to MusicRepo and then copy `MusicRepo.settingsVersion` into `version`. Changing that
 * observed int state makes its readers recompose, so the switches show the saved value.
 */
package com.prinenia.app.ui

import android.content.Context

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.prinenia.app.data.MusicRepo

internal class MusicSettingsContent(
    private val onOpenOffline: () -> Unit,
    private val context: Context,
    private val dialog: MutableState<String>,
    private val version: MutableIntState
) {
    @Composable
    operator fun invoke() {
        MusicSettingsRow(
            icon = Icons.Filled.GraphicEq,
            title = "默认音质",
            subtitle = "优先请求的档位，取不到自动降级",
            value = MusicRepo.defaultQuality(),
            onClick = { dialog.value = "quality" }
        )
        MusicSettingsRow(
            icon = Icons.Filled.Headphones,
            title = "同时播放",
            subtitle = "其他应用发声时是否让路",
            value = if (MusicRepo.allowConcurrent()) "允许" else "不允许",
            onClick = { dialog.value = "concurrent" }
        )
        MusicSettingsRow(
            icon = Icons.Filled.FileDownload,
            title = "离线音乐",
            subtitle = "导入本地音频，管理已下载歌曲",
            value = "${MusicRepo.offlineSongs.size} 首",
            onClick = onOpenOffline
        )
        // Turning the switch on first asks for notification permission. The setting is then saved
        // either way. `version` is updated last, after the save, so it picks up the new settings
        // version.
        MusicSwitchRow(
            icon = Icons.Filled.NotificationsActive,
            title = "播放通知",
            subtitle = "关闭时用 OPPO 流体云；小米超级岛、vivo 原子岛由系统媒体卡接管",
            checked = MusicRepo.backupNotification(),
            onChange = {
                if (it) requestNotificationPermission(context)
                MusicRepo.setBackupNotification(it)
                version.intValue = MusicRepo.settingsVersion
            }
        )
        MusicSwitchRow(
            icon = Icons.Filled.History,
            title = "记住上次听歌",
            subtitle = "开启后下次打开 App，底部仍保留上次播放的歌曲",
            checked = MusicRepo.rememberLastSong(),
            onChange = {
                MusicRepo.setRememberLastSong(it)
                version.intValue = MusicRepo.settingsVersion
            }
        )
    }
}
