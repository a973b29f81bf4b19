package com.prinenia.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.prinenia.app.data.MusicRecognitionRepo

class SaveTokenButton(
    private val context: Context,
    private val tokenDraft: MutableState<String>,
    private val showTokenDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Keyed only on context, so the lambda survives recompositions and reads tokenDraft.value
        // when clicked, not when composed.
        val onClick = remember(context) {
            {
                MusicRecognitionRepo.saveToken(context, tokenDraft.value)
                showTokenDialog.value = false
                Toast.makeText(context, "已保存识曲 Token", Toast.LENGTH_SHORT).show()
            }
        }
        TextButton(onClick = onClick) { Text("保存") }
    }
}
