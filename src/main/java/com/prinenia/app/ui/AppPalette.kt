package com.prinenia.app.ui

import androidx.compose.ui.graphics.Color

/** 内部色板。 */
internal data class AppPalette(
    val primary: Color,        // 主色
    val container: Color,      // 容器底色
    val onContainer: Color,    // 容器内文字
    val bg: Color,             // 页面底色
    val surface: Color,        // 表面底色
    val ink: Color,            // 主文字
    val muted: Color,          // 次要文字
    val line: Color,           // 分隔线
)
