package com.prinenia.app.ui

import androidx.compose.ui.graphics.Color

/** 补充色 */
data class AppExtras(
    val ok: Color,
    val okSoft: Color,
    val bad: Color,
    val badSoft: Color,
    val soft: Color,
)
