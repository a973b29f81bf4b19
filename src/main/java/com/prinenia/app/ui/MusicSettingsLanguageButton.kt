/*
 * Confirm button for a custom translation language. A non-blank entry is saved with surrounding
 * whitespace trimmed, and clearing `dialog` closes the dialog even when nothing was saved.
 */
package com.prinenia.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.prinenia.app.data.MusicRepo

internal class MusicSettingsLanguageButton(
    private val customLanguage: MutableState<String>,
    private val dialog: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                if (customLanguage.value.isNotBlank()) {
                    MusicRepo.setTranslationLanguage(customLanguage.value.trim())
                }
                dialog.value = ""
            },
            content = { Text("确定") }
        )
    }
}
