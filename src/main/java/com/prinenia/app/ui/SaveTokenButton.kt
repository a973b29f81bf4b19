package com.prinenia.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.prinenia.app.data.MusicRecognitionRepo

@Composable
fun TokenConfirmButton(
    ctx: Context,
    tokenDraft: () -> String,
    showTokenDialog: (Boolean) -> Unit
) {
    // Keyed only on context, so the lambda survives recompositions and reads tokenDraft()
    // when clicked, not when composed.
    val onClick = remember(ctx) {
        {
            MusicRecognitionRepo.saveToken(ctx, tokenDraft())
            showTokenDialog(false)
            Toast.makeText(ctx, "已保存识曲 Token", Toast.LENGTH_SHORT).show()
        }
    }
    TextButton(onClick = onClick) { Text("保存") }
}
