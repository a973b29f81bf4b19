/*
 * Renders a download-progress label from a shared integer state, recomposing whenever the caller
 * updates the percent.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.sp

internal class DownloadProgressLabel(
  private val downloadPercent: MutableIntState,
) {
  @Composable
  fun RowScope.Content() {
    Text(
      text =
          if (downloadPercent.intValue >= 0) "正在下载 ${downloadPercent.intValue}%"
          else "正在下载…",
      fontSize = 16.sp,
    )
  }
}
