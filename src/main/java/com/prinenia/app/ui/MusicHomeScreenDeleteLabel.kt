/*
 * Renders the delete button's text, switching to in-progress wording while deletingPlaylist is
 * true, in a fixed colour unlike the create label.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.MusicHomeScreenDeleteLabel(deletingPlaylist: MutableState<Boolean>) {
Text(if (deletingPlaylist.value) "删除中…" else "删除", color = Color(0xFFB33D3D), fontWeight = FontWeight.SemiBold)
}
