/*
 * Shows an in-app update dialog that downloads a new APK through the system DownloadManager and
 * then hands it to the package installer. MuseUpdateDialog owns four pieces of state: the download
 * id, the percent, the finished file's Uri and an error message. It passes them to
 * MuseUpdateDialogBody, whose actions presumably call startDownload, installDownloaded or
 * openBrowser. startDownload writes a new download id, which restarts the polling effect. That
 * effect then fills in either downloadedUri or downloadError, and installDownloaded needs that Uri
 * before it can run.
 */
package com.prinenia.app.ui

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.prinenia.app.data.MuseUpdateRepo
import kotlinx.coroutines.delay

internal val UpdateGreen = androidx.compose.ui.graphics.Color(0xFF2E6B4F)
internal val UpdateSoftGreen = androidx.compose.ui.graphics.Color(0xFFDFF2E2)
private val UpdateCream = androidx.compose.ui.graphics.Color(0xFFF4F2ED)
internal val UpdateInk = androidx.compose.ui.graphics.Color(0xFF1F2A22)
internal val UpdateMuted = androidx.compose.ui.graphics.Color(0xFF66736B)

@Composable
fun MuseUpdateDialog(info: MuseUpdateRepo.Info, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val downloadId = remember { mutableStateOf<Long?>(null) }
    // -1 means the size or progress is not known yet, so no percentage can be shown.
    val downloadPercent = remember { mutableIntStateOf(-1) }
    val downloadedUri = remember { mutableStateOf<Uri?>(null) }
    // An empty string means there is no error to show.
    val downloadError = remember { mutableStateOf("") }

    // Polls DownloadManager every 500 ms until the enqueued download succeeds, fails or is removed.
    LaunchedEffect(downloadId.value) {
        // A null id means nothing has been enqueued. Because the effect is keyed on the id, each
        // new enqueue cancels the previous loop and starts a fresh one.
        val id = downloadId.value ?: return@LaunchedEffect
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        while (true) {
            val cursor = manager.query(DownloadManager.Query().setFilterById(id))
            var finished = false
            cursor?.use {
                if (it.moveToFirst()) {
                    val downloaded = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    // The total size can be unknown (not positive) early on, and the guard avoids
                    // dividing by zero. Example: 3,000,000 of 12,000,000 bytes gives 300,000,000 /
                    // 12,000,000 = 25.
                    if (total > 0L) downloadPercent.intValue = ((downloaded * 100) / total).toInt()
                    // Pending, running and paused statuses match no branch, so the loop keeps
                    // polling.
                    when (it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            downloadPercent.intValue = 100
                            // This can return null even after success, which is reported as an
                            // error instead of a Uri.
                            val uri = manager.getUriForDownloadedFile(id)
                            if (uri == null) downloadError.value = "下载完成，但无法取得安装包" else downloadedUri.value = uri
                            finished = true
                        }
                        DownloadManager.STATUS_FAILED -> {
                            val reason = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                            downloadError.value = "Download failed ($reason), please retry"
                            finished = true
                        }
                    }
                } else {
                    // The download was cancelled or removed, e.g. from the system notification.
                    downloadError.value = "下载已取消，请重新下载"
                    finished = true
                }
            }
            // The check runs after use has closed the cursor, so no cursor is leaked when the
            // effect ends.
            if (finished) return@LaunchedEffect
            delay(500)
        }
    }

    // usePlatformDefaultWidth is false, so the Surface modifiers alone decide the width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The width is capped at 390dp before padding, so the visible card is at most 346dp wide
        // with 22dp of margin on each side.
        Surface(
            modifier = Modifier
                .widthIn(max = 390.dp)
                .fillMaxWidth()
                .padding(horizontal = 22.dp),
            shape = RoundedCornerShape(30.dp),
            color = UpdateCream,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
        ) {
            MuseUpdateDialogBody(
                context = context,
                downloadUrl = info.downloadUrl,
                info = info,
                downloadError = downloadError,
                downloadedUri = downloadedUri,
                downloadId = downloadId,
                downloadPercent = downloadPercent,
                onDismiss = onDismiss,
            )
        }
    }
}

/**
 * A blank URL does nothing. Any failure to start an activity, such as no app handling the URL, is
 * swallowed, and onDone runs only after startActivity returns normally.
 */
internal fun openBrowser(
    context: Context,
    url: String,
    onDone: () -> Unit,
) {
    if (url.isBlank()) return
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        onDone()
    }
}

internal fun startDownload(
    downloadUrl: String,
    info: MuseUpdateRepo.Info,
    context: Context,
    downloadError: androidx.compose.runtime.MutableState<String>,
    downloadId: androidx.compose.runtime.MutableState<Long?>,
    downloadedUri: androidx.compose.runtime.MutableState<Uri?>,
    downloadPercent: androidx.compose.runtime.MutableIntState,
) {
    // Clears the previous outcome so a stale error or installer Uri is not shown while the new
    // download starts.
    downloadError.value = ""
    downloadedUri.value = null
    downloadPercent.intValue = -1
    if (downloadUrl.isBlank()) {
        downloadError.value = "清单里没有可用的下载地址"
        return
    }
    // Every character outside letters, digits, dot, underscore and dash becomes an underscore.
    // Example: "1.2 beta/3" becomes "1.2_beta_3", giving the file name "MUSE-1.2_beta_3.apk".
    val safeVersion = info.version.replace(Regex("[^0-9A-Za-z._-]"), "_")
    val fileName = "MUSE-$safeVersion.apk"
    runCatching {
        // The file goes to the app's own external downloads folder. The constructor throws for
        // non-HTTP(S) URLs, which onFailure reports.
        val request = DownloadManager.Request(Uri.parse(downloadUrl))
            .setTitle("MUSE ${info.version}")
            .setDescription("正在下载更新安装包")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Setting the id is what triggers the polling LaunchedEffect in MuseUpdateDialog.
        downloadId.value = manager.enqueue(request)
    }.onFailure { error ->
        downloadError.value = "无法开始下载：${error.message ?: "未知错误"}"
    }
}

internal fun installDownloaded(
    context: Context,
    downloadError: androidx.compose.runtime.MutableState<String>,
    uri: Uri,
) {
    // From Android 8.0 each app needs the per-app "install unknown apps" permission. Without it
    // the settings page opens and the method returns; the user must come back and tap install
    // again, since nothing resumes on its own.
    if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        !context.packageManager.canRequestPackageInstalls()
    ) {
        downloadError.value = "请先允许 MUSE 安装未知应用，返回后再点安装更新"
        runCatching {
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        return
    }
    runCatching {
        val install = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the DownloadManager content Uri.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(install)
    }.onFailure { error ->
        downloadError.value = "无法打开安装器：${error.message ?: "未知错误"}"
    }
}
