/*
 * Holds a background colour and an accent colour as one value compared by content.
 */
package com.prinenia.app.ui

import androidx.compose.ui.graphics.Color

internal data class PalettePreview(
    val bg: Color,
    val accent: Color,
)
