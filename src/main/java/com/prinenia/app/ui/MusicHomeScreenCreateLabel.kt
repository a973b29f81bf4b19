/*
 * Renders the create button's text, switching to in-progress wording while creatingPlaylist is
 * true.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.MusicHomeScreenCreateLabel(creatingPlaylist: MutableState<Boolean>) {
Text(if (creatingPlaylist.value) "创建中…" else "创建", fontWeight = FontWeight.SemiBold)
}
