/*
 * Maps each IconShape value to a Compose Shape. Circle and Square use the library shapes. Every
 * other value gets a PathShape lambda that receives a Size and fills a fresh Path through one of
 * the private builders here. Each builder appends its contours in that size's coordinates and
 * returns the same Path, so a single expression can produce the result.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape

import com.prinenia.app.data.IconShape

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

// Icon outlines built from paths scaled to the shape's size: stars, regular
// polygons and figures made of lines, cubic curves and ovals.

fun iconShapeOf(type: IconShape): Shape = when (type) {
    IconShape.Circle -> CircleShape
    // The Int argument is a percentage, so each corner radius is 18% of the shape's size.
    IconShape.Square -> RoundedCornerShape(18)
    IconShape.Sunny -> PathShape { Path().sunnyStar(it) }
    IconShape.Fan -> PathShape { Path().fan(it) }
    IconShape.Bun -> PathShape { Path().bun(it) }
    IconShape.Arch -> PathShape { Path().arch(it) }
    IconShape.Arrow -> PathShape { Path().arrow(it) }
    // A lower innerRatio gives deeper notches: Boom's inner vertices sit at 46% of the outer
    // radius, ClamShell's at 86%.
    IconShape.Boom -> PathShape { Path().star(it, points = 16, innerRatio = 0.46f) }
    IconShape.Burst -> PathShape { Path().star(it, points = 10, innerRatio = 0.72f) }
    IconShape.ClamShell -> PathShape { Path().star(it, points = 9, innerRatio = 0.86f) }
    IconShape.Clover4Leaf -> PathShape { Path().clover(it) }
    IconShape.Cookie12Sided -> PathShape { Path().polygon(it, sides = 12) }
    // A rotation of 0 places corners at the right, bottom, left and top, so the square stands on a
    // point.
    IconShape.Diamond -> PathShape { Path().polygon(it, sides = 4, rotation = 0f) }
    IconShape.Hexagon -> PathShape { Path().polygon(it, sides = 6) }
    IconShape.Leaf -> PathShape { Path().leaf(it) }
    IconShape.Petal -> PathShape { Path().petal(it) }
}

/** Star with [points] tips, alternating between the outer radius and [innerRatio] of it. */
private fun Path.star(size: Size, points: Int, innerRatio: Float): Path {
    val cx = size.width / 2f
    val cy = size.height / 2f
    // Taking the smaller side keeps the star round and centred when width and height differ.
    val outer = min(size.width, size.height) / 2f
    val inner = outer * innerRatio
    val total = points * 2
    for (i in 0 until total) {
        // Adjacent vertices are π/points apart, and subtracting π/2 puts vertex 0 at the top
        // because y grows downward. With 10 points, vertex 1 sits at -72°.
        val angle = Math.PI * i / points - Math.PI / 2
        val radius = if (i % 2 == 0) outer else inner
        val x = cx + cos(angle).toFloat() * radius
        val y = cy + sin(angle).toFloat() * radius
        if (i == 0) moveTo(x, y) else lineTo(x, y)
    }
    close()
    return this
}

/**
 * Regular polygon with straight edges; the first corner sits at [rotation]
 * radians (pointing up by default).
 */
private fun Path.polygon(size: Size, sides: Int, rotation: Float = -PI.toFloat() / 2f): Path {
    val cx = size.width / 2f
    val cy = size.height / 2f
    // As in star, the smaller side keeps the polygon regular inside a non-square box.
    val radius = min(size.width, size.height) / 2f
    repeat(sides) { i ->
        val angle = rotation + 2f * PI.toFloat() * i / sides
        val x = cx + cos(angle.toDouble()).toFloat() * radius
        val y = cy + sin(angle.toDouble()).toFloat() * radius
        if (i == 0) moveTo(x, y) else lineTo(x, y)
    }
    close()
    return this
}

private fun Path.fan(size: Size): Path {
    val w = size.width; val h = size.height
    // Starts at the bottom centre; the three curves return there, so close adds no edge.
    moveTo(w / 2f, h)
    cubicTo(w * 0.02f, h * 0.94f, w * 0.02f, h * 0.42f, w * 0.20f, h * 0.20f)
    // The control points lie above the top edge, yet the curve's midpoint only reaches about
    // 0.03h: 0.125·0.2 + 0.375·(-0.04) + 0.375·(-0.02) + 0.125·0.2 ≈ 0.0275.
    cubicTo(w * 0.42f, h * -0.04f, w * 0.62f, h * -0.02f, w * 0.80f, h * 0.20f)
    cubicTo(w * 0.98f, h * 0.42f, w * 0.98f, h * 0.94f, w * 0.50f, h)
    close()
    return this
}

private fun Path.bun(size: Size): Path {
    val w = size.width; val h = size.height
    // The lower and upper ovals overlap between 0.36h and 0.78h.
    addOval(Rect(0f, h * 0.36f, w, h))
    addOval(Rect(w * 0.10f, h * 0.02f, w * 0.90f, h * 0.78f))
    return this
}

private fun Path.arch(size: Size): Path {
    val w = size.width; val h = size.height
    moveTo(0f, h)
    lineTo(0f, h * 0.38f)
    // Both control points at 0.02h lift the curve's midpoint to 0.11h, the top of the arch.
    cubicTo(0f, h * 0.02f, w, h * 0.02f, w, h * 0.38f)
    lineTo(w, h)
    close()
    return this
}

private fun Path.arrow(size: Size): Path {
    val w = size.width; val h = size.height
    moveTo(w * 0.50f, 0f)
    // The head's barbs reach 0.72h. The shaft runs from 0.36–0.64w at 0.70h and widens to
    // 0.30–0.70w at the bottom.
    lineTo(w, h * 0.72f)
    lineTo(w * 0.64f, h * 0.70f)
    lineTo(w * 0.70f, h)
    lineTo(w * 0.30f, h)
    lineTo(w * 0.36f, h * 0.70f)
    lineTo(0f, h * 0.72f)
    close()
    return this
}

private fun Path.clover(size: Size): Path {
    val w = size.width; val h = size.height
    // At 52% per leaf, neighbouring ovals overlap by 4% of each side (0.52 + 0.52 − 1).
    val leafW = w * 0.52f
    val leafH = h * 0.52f
    addOval(Rect(0f, 0f, leafW, leafH))
    addOval(Rect(w - leafW, 0f, w, leafH))
    addOval(Rect(0f, h - leafH, leafW, h))
    addOval(Rect(w - leafW, h - leafH, w, h))
    return this
}

private fun Path.leaf(size: Size): Path {
    val w = size.width; val h = size.height
    moveTo(w * 0.10f, h * 0.9f)
    // The two curves meet at (0.10w, 0.90h) and (0.92w, 0.10h), giving a pointed lens along the
    // diagonal.
    cubicTo(w * 0.05f, h * 0.32f, w * 0.42f, h * 0.06f, w * 0.92f, h * 0.10f)
    cubicTo(w * 0.88f, h * 0.62f, w * 0.52f, h * 0.94f, w * 0.10f, h * 0.9f)
    close()
    return this
}

private fun Path.petal(size: Size): Path {
    val w = size.width; val h = size.height
    val petalW = w * 0.48f
    val petalH = h * 0.62f
    val left = w * 0.26f
    val top = h * 0.19f
    // Top and bottom ovals span 0.26w–0.74w. The side ovals span 0.19h–0.81h, which centres all
    // four.
    addOval(Rect(left, 0f, left + petalW, petalH))
    addOval(Rect(left, h - petalH, left + petalW, h))
    addOval(Rect(0f, top, petalW, petalH + top))
    addOval(Rect(w - petalW, top, w, petalH + top))
    return this
}

// Outline of the sunny star as 40 points, in fractions of width and height.
private val SUNNY_STAR_POINTS = listOf(
    0.4861f to 0.0694f, 0.4479f to 0.0903f, 0.3681f to 0.1597f, 0.3229f to 0.1701f,
    0.2257f to 0.1771f, 0.1875f to 0.2049f, 0.1771f to 0.2361f, 0.1667f to 0.3542f,
    0.1528f to 0.3785f, 0.0799f to 0.4618f, 0.0729f to 0.4757f, 0.0729f to 0.5139f,
    0.1667f to 0.6389f, 0.1771f to 0.7569f, 0.1840f to 0.7812f, 0.2049f to 0.8056f,
    0.2361f to 0.8160f, 0.3090f to 0.8194f, 0.3646f to 0.8299f, 0.4653f to 0.9132f,
    0.5069f to 0.9236f, 0.5521f to 0.9028f, 0.6076f to 0.8507f, 0.6458f to 0.8264f,
    0.7708f to 0.8160f, 0.7951f to 0.8056f, 0.8125f to 0.7882f, 0.8229f to 0.7604f,
    0.8368f to 0.6319f, 0.9201f to 0.5312f, 0.9306f to 0.4931f, 0.9132f to 0.4514f,
    0.8542f to 0.3854f, 0.8333f to 0.3507f, 0.8229f to 0.2326f, 0.7986f to 0.1875f,
    0.7778f to 0.1771f, 0.6424f to 0.1632f, 0.5382f to 0.0799f, 0.5139f to 0.0694f
)

private fun Path.sunnyStar(size: Size): Path {
    val w = size.width
    val h = size.height
    // Each fraction is scaled by width and height separately, so unlike star this outline
    // stretches with the box.
    SUNNY_STAR_POINTS.forEachIndexed { i, (px, py) ->
        val x = px * w
        val y = py * h
        if (i == 0) moveTo(x, y) else lineTo(x, y)
    }
    close()
    return this
}
