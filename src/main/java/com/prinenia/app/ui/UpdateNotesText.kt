/*
 * Renders the update's release notes as padded text, with a fixed default message when the notes
 * are blank.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinenia.app.data.MuseUpdateRepo

@Composable
internal fun UpdateNotesText(info: MuseUpdateRepo.Info) {
    // The ink color comes from the palette declared with the update dialog.
    Text(
        text = info.notes.ifBlank { "修复问题并优化使用体验。" },
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
        color = UpdateInk,
        fontSize = 14.sp,
        lineHeight = 22.sp,
    )
}
