/*
 * Shows an update-check screen that runs one check when first shown, lets the user re-run it or
 * toggle automatic checking, and opens an update dialog when a newer version is found. The
 * screen's state (checking, checkedOnce, info, dialog, auto) is remembered across recompositions.
 * check() sets checking, awaits MuseUpdateRepo.check() in the composition's coroutine scope,
 * stores the result and decides whether the dialog opens. The title, subtitle, icon, notes,
 * buttons and dialog are all rebuilt from that state on each recomposition rather than stored on
 * their own.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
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
import com.prinenia.app.BuildConfig
import com.prinenia.app.data.LocalStore
import com.prinenia.app.data.MuseUpdateRepo
import kotlinx.coroutines.launch

@Composable
fun MuseUpdateScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // checking blocks overlapping checks and disables the check button, while checkedOnce tells
    // "never checked" apart from "checked", so the waiting title only appears before the first
    // result arrives.
    var checking by remember { mutableStateOf(false) }
    var checkedOnce by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<MuseUpdateRepo.Info?>(null) }
    var dialog by remember { mutableStateOf(false) }
    // Starts from the stored preference; it stays in step with LocalStore only because the switch
    // handler below writes both.
    var auto by remember { mutableStateOf(LocalStore.autoCheckUpdate) }

    // Compared against the installed version name and code
    fun hasNewer(): Boolean {
        // A missing result and a failed one (ok false) both count as "no update", so an error
        // never opens the dialog or shows the view-update button.
        val current = info ?: return false
        return current.ok && MuseUpdateRepo.isNewer(current, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toLong())
    }

    fun check() {
        // Returning early while a check runs means a tap during the initial check starts no second
        // request.
        if (checking) return
        checking = true
        scope.launch {
            // The state writes all happen after the suspend call returns, so the UI goes straight
            // from checking to the final state. dialog is reassigned on every check, so a later
            // check that finds nothing newer also closes it.
            info = MuseUpdateRepo.check()
            checking = false
            checkedOnce = true
            dialog = hasNewer()
        }
    }

    // Keyed on Unit, so the check runs once when the screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) { check() }

    // Computed once per recomposition and shared by the title, icon, buttons and dialog so they
    // all agree.
    val newer = hasNewer()

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(8.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackIcon(onBack)
            Spacer(Modifier.width(10.dp))

            Column(Modifier.weight(1f)) {
                Text("检查更新", fontSize = 26.sp, fontWeight = FontWeight.SemiBold, color = ink)
                Text("当前版本 ${BuildConfig.VERSION_NAME}", fontSize = 11.sp, color = inkMuted)
            }
        }

        Spacer(Modifier.height(22.dp))

        AppCard(
            padding = PaddingValues(18.dp),
            containerColor = softGray,
            borderColor = Color.Transparent,
        ) {

            // Requiring !checking hides an earlier failure while a new check is running.
            val hasError = !checking && checkedOnce && info?.ok == false
            // Branch order matters. For example, with checkedOnce true and info.ok false, newer is
            // false, so the up-to-date branch would also match; placing hasError first makes the
            // failure title win.
            val title = when {
                checking -> "正在检查更新…"
                hasError -> "检查失败"
                checkedOnce && !newer -> "当前已是最新版本"
                newer -> "发现新版本 ${info?.version}"
                else -> "等待检查"
            }

            Row(verticalAlignment = Alignment.CenterVertically) {

                if (checking) {

                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        strokeWidth = 2.dp,
                        color = brand,
                    )

                } else {

                    StarIconBadge(
                        icon = if (checkedOnce && !newer)
                            Icons.Filled.CheckCircle
                        else
                            Icons.Filled.SystemUpdate,
                        size = 44.dp,
                        iconSize = 19.dp,
                    )
                }

                Spacer(Modifier.width(12.dp))

                Column(Modifier.weight(1f)) {

                    Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = ink)

                    Spacer(Modifier.height(4.dp))

                    val sub = when {
                        // A null error falls through the safe call to the elvis, and a blank one
                        // hits ifBlank, so both end up with the fixed fallback message.
                        hasError -> info?.error?.ifBlank { "Update check failed" } ?: "Update check failed"
                        checkedOnce && !newer -> "MUSE ${BuildConfig.VERSION_NAME}"
                        else -> "检查 MUSE 的最新版本"
                    }

                    Text(
                        sub,
                        fontSize = 11.sp,
                        color = if (hasError) Color(0xFFB94A3A) else inkMuted,
                        lineHeight = 16.sp,
                    )
                }
            }

            // orEmpty turns a missing info or null notes into an empty string, which the
            // isNotBlank test below treats as "no notes".
            val notes = info?.notes.orEmpty()

            // Notes appear only after a finished, successful check, whether or not that check
            // found a newer version.
            if (checkedOnce && !checking && info?.ok == true && notes.isNotBlank()) {

                Spacer(Modifier.height(14.dp))

                Text(
                    notes,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(cardWhite, RoundedCornerShape(14.dp))
                        .padding(13.dp),
                    color = inkMuted,
                    fontSize = 12.sp,
                    lineHeight = 19.sp,
                )
            }

            Spacer(Modifier.height(18.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {

                Column(Modifier.weight(1f)) {

                    Text("自动检查更新", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = ink)

                    Spacer(Modifier.height(3.dp))

                    Text(
                        "打开后进入软件会自动检查并弹出更新",
                        fontSize = 11.sp,
                        color = inkMuted,
                    )
                }

                // The handler updates the local state for the UI and persists the same value to
                // LocalStore.
                Switch(
                    checked = auto,
                    onCheckedChange = {
                        auto = it
                        LocalStore.autoCheckUpdate = it
                    },
                )
            }

            Spacer(Modifier.height(14.dp))

            // enabled mirrors the early return in check(), so the button cannot queue a second
            // request.
            Button(
                onClick = { check() },
                enabled = !checking,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(50),
            ) {
                Text(
                    if (checking) "正在检查…" else "检查更新",
                    fontSize = 15.sp,
                )
            }

            // Lets the user reopen the dialog after dismissing it; this is shown only when the
            // last finished check reported a newer version.
            if (checkedOnce && !checking && newer) {

                Spacer(Modifier.height(10.dp))

                Button(
                    onClick = { dialog = true },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(50),
                ) {
                    Text("查看更新", fontSize = 15.sp)
                }
            }
        }

        Spacer(Modifier.height(18.dp))

        Text(
            "更新会保留本地歌单、收藏与设置；下载完成后直接覆盖安装即可。",
            color = inkMuted,
            fontSize = 11.sp,
            lineHeight = 18.sp,
        )

        Spacer(Modifier.height(30.dp))
    }

    // The dialog needs both the flag and newer. Dismissing it clears only the flag and keeps info,
    // so the view-update button can show it again.
    info?.let {
        if (dialog && newer) MuseUpdateDialog(it) { dialog = false }
    }
}
