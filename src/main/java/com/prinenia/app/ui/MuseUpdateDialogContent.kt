/*
 * Renders the body of an app-update dialog with Jetpack Compose. At the top is a header comparing
 * the running build's version name with the offered version. Below it sit a badge row with an
 * optional release date and notes link, and a panel of release notes. Last comes one action area
 * chosen from four states that the caller owns. The same MutableState objects are handed to the
 * install and download helpers, so any change those helpers make is seen on the next recomposition
 * of this body. The branch order sets the priority: a downloaded URI wins over an active download
 * id, and the error text decides between "downloading" and "start or retry". The onDismiss
 * callback is shared by the notes link and the bottom text button.
 */
package com.prinenia.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinenia.app.BuildConfig
import com.prinenia.app.data.MuseUpdateRepo

/**
 * Dialog body. The four mutable states are owned by the caller, so they survive when the body is
 * recomposed. Exactly one of three action branches is shown: install, downloading, or start/retry.
 */
@Composable
internal fun MuseUpdateDialogBody(
    context: Context,
    downloadUrl: String,
    info: MuseUpdateRepo.Info,
    downloadError: MutableState<String>,
    downloadedUri: MutableState<Uri?>,
    downloadId: MutableState<Long?>,
    downloadPercent: MutableIntState,
    onDismiss: () -> Unit,
) {
    // heightIn caps the column at 560dp before verticalScroll is applied, so long release notes
    // scroll inside the dialog instead of stretching it past the screen.
    Column(
        modifier = Modifier
            .padding(horizontal = 22.dp, vertical = 24.dp)
            .heightIn(max = 560.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "发现新版本",
            color = UpdateInk,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        // Shows BuildConfig.VERSION_NAME, an arrow, then info.version, so the user sees the
        // installed version and the offered one side by side.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "当前版本 ${BuildConfig.VERSION_NAME}",
                color = UpdateMuted,
                fontSize = 12.sp
            )
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = UpdateMuted
            )
            Spacer(Modifier.width(3.dp))
            Text(
                text = info.version,
                color = UpdateGreen,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .background(UpdateSoftGreen, RoundedCornerShape(17.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.SystemUpdate,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = UpdateGreen
                )
            }
            Spacer(Modifier.width(13.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .background(UpdateSoftGreen, RoundedCornerShape(50))
                            .padding(horizontal = 13.dp, vertical = 5.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // info.version appears a second time here, inside a pill with a fully
                        // rounded shape (50 percent corners).
                        Text(
                            text = info.version,
                            color = UpdateGreen,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    // With a blank releaseDate, the spacer is skipped along with the text, so no
                    // empty gap is left after the pill.
                    if (info.releaseDate.isNotBlank()) {
                        Spacer(Modifier.width(14.dp))
                        Text(
                            text = info.releaseDate,
                            color = UpdateMuted,
                            fontSize = 13.sp
                        )
                    }
                }
                // The notes link row is built only when notesUrl has text. Its click passes
                // onDismiss to openBrowser along with the URL, so that helper decides whether the
                // dialog closes.
                if (info.notesUrl.isNotBlank()) {
                    Spacer(Modifier.height(5.dp))
                    Row(
                        modifier = Modifier.clickable { openBrowser(context, info.notesUrl, onDismiss) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "更新日志",
                            color = UpdateGreen,
                            fontSize = 14.sp
                        )
                        Spacer(Modifier.width(4.dp))
                        Icon(
                            imageVector = Icons.Filled.IosShare,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = UpdateGreen
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // The notes themselves come from UpdateNotesText(info), drawn on a white surface at 72%
        // alpha with 24dp corners.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            color = Color.White.copy(alpha = 0.72f),
            content = { UpdateNotesText(info) }
        )
        Spacer(Modifier.height(14.dp))
        // The state is read once into a local val so it can be smart-cast to a non-null Uri. The
        // install lambda then captures the URI seen in this composition.
        val uri = downloadedUri.value
        // The first branch runs whenever a URI is present, whatever the download id or error hold.
        // Otherwise a non-null id with blank error shows the progress branch, and every other case
        // shows start or retry. Example: uri null, id 42, error "" gives progress; if the error
        // then becomes non-blank, the same id falls through to the start branch.
        if (uri != null) {
            // 已下载完成，显示覆盖安装按钮
            Button(
                onClick = { installDownloaded(context, downloadError, uri) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(
                    containerColor = UpdateGreen
                ),
                content = { InstallButtonLabel() }
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "安装包已下载，点上方按钮覆盖安装",
                color = UpdateMuted,
                fontSize = 11.sp
            )
        } else if (downloadId.value != null && downloadError.value.isBlank()) {
            // 下载中
            Button(
                onClick = {},
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = false,
                shape = RoundedCornerShape(50),
                content = { with(DownloadProgressLabel(downloadPercent)) { Content() } }
            )
            Spacer(Modifier.height(8.dp))
            // Percent maps to a 0 to 1 fraction: 37 gives 0.37f. Any negative value shows an empty
            // bar (0f) instead of a negative fraction.
            LinearProgressIndicator(
                progress = { if (downloadPercent.intValue >= 0) downloadPercent.intValue / 100f else 0f },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp),
                color = UpdateGreen,
                trackColor = Color(0xFFE4E7E1)
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "下载完成后直接在当前弹窗安装",
                color = UpdateMuted,
                fontSize = 11.sp
            )
        } else {
            // 未下载：点击开始下载
            Button(
                onClick = { startDownload(downloadUrl, info, context, downloadError, downloadId, downloadedUri, downloadPercent) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(
                    containerColor = UpdateGreen
                ),
                content = { with(DownloadActionLabel(downloadError)) { Content() } }
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "只走清单里的 APK 直链，不再支持 123 云盘",
                color = UpdateMuted,
                fontSize = 11.sp
            )
        }
        // The error text is drawn under whichever branch is active. In practice that is the start
        // or retry branch, because a non-blank error excludes the progress branch. It uses a red
        // tone and 17sp line height for multi-line messages.
        if (downloadError.value.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = downloadError.value,
                color = Color(0xFFB94A3A),
                fontSize = 11.sp,
                lineHeight = 17.sp
            )
        }
        Spacer(Modifier.height(6.dp))
        HorizontalDivider(color = Color(0xFFE4E1DA))
        // The bottom button only calls onDismiss. None of the four states are reset here, so their
        // lifetime stays with the caller.
        TextButton(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth(),
            content = { LaterButtonLabel() }
        )
    }
}

/**
 * The RowScope receiver matches the content lambda type of Button and TextButton, which lets these
 * labels be passed directly as content.
 */
@Composable
private fun RowScope.InstallButtonLabel() {
    Text(text = "安装更新", fontSize = 16.sp)
}

@Composable
private fun RowScope.LaterButtonLabel() {
    Text(text = "稍后再说", color = UpdateMuted, fontSize = 14.sp)
}
