/*
 * Labels the import button with the chosen file name, or with a fixed prompt while fileName is
 * blank or whitespace.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.ImportSourceButtonLabel(fileName: MutableState<String>) {
    Text(
        fileName.value.ifBlank { "从文件选择" },
        color = SourceInk,
        fontSize = 14.sp,
    )
}
