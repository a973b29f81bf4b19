/*
 * Renders a row label whose wording follows a shared error string, so setting or clearing the
 * error changes the text on recomposition.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class DownloadActionLabel(
  private val downloadError: MutableState<String>,
) {
  @Composable
  fun RowScope.Content() {
    Text(
      text = if (downloadError.value.isBlank()) "下载更新" else "重新下载",
      fontSize = 16.sp,
    )
  }
}
