/*
 * Draws the top block of the music home list: a greeting and date row, a large title, a search
 * entry that also reaches recognition, and an optional status line. The message state is only read
 * here, so whatever writes it decides whether the status line shows.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MusicHomeHeaderItem(
    private val onOpenSearch: (String) -> Unit,
    private val onOpenRecognize: () -> Unit,
    private val greeting: String,
    private val dateText: String,
    private val message: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Draw() {
Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
            Text(greeting, color = musicBlue, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            // The weighted spacer takes all leftover width, pinning the date to the right edge
            // whatever the greeting's length.
            Spacer(Modifier.weight(1f))
            Text(dateText, color = inkMuted, fontSize = 12.sp)
        }
        Spacer(Modifier.height(5.dp))
        Text("发现", fontSize = 32.sp, fontWeight = FontWeight.Bold, color = musicTitle)
        Spacer(Modifier.height(14.dp))
        // Search is opened with an empty string as its argument.
        MusicSearchEntry({ onOpenSearch("") }, onOpenRecognize)
        // A blank or whitespace-only message hides both the text and its spacer, so no empty gap
        // is left.
        if (message.value.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(message.value, color = Color(0xFFB33D3D), fontSize = 11.sp)
        }
        Spacer(Modifier.height(18.dp))
    
    }
}
