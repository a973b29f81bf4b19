/*
 * Turns a size-to-path function into a Compose Shape, so any custom outline can be used.
 */
package com.prinenia.app.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** 任意图形 Shape：由 builder 按尺寸生成 Path 作为轮廓。 */
internal class PathShape(private val builder: (Size) -> Path) : Shape {
    /**
     * The builder runs for each outline request, with direction and density ignored.
     */
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline =
        Outline.Generic(builder(size))
}
