/*
 * Draws the ink ruler onto a Compose canvas. The ruler's clipped endpoints, center and
 * rotate-handle position are in dp and are multiplied by `density` to get pixels. A band of
 * `BODY_HALF_WIDTH_DP` on each side of the axis is filled and outlined. Tick marks are spaced
 * evenly along the band. A rotate handle made of two nested circles sits near the end, and a
 * translucent dot marks the center.
 */
package com.jalvidor.livenote.handwriting

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.hypot

fun DrawScope.drawInkRuler(ruler: InkRulerState, density: Float) {
    val (p1, p2) = ruler.endpoints()
    val x1 = p1.x * density
    val y1 = p1.y * density
    val x2 = p2.x * density
    val y2 = p2.y * density
    val centerX = ruler.centerX * density
    val centerY = ruler.centerY * density

    val dx = x2 - x1
    val dy = y2 - y1
    // This is the unit perpendicular to the visible segment. When no intersection is found,
    // `endpoints` returns the center twice, so `dx` and `dy` are zero and `normalized` returns a
    // zero vector. The body then collapses to a single point.
    val normal = normalized(Offset(-dy, dx))
    val halfWidth = InkRulerGeometry.BODY_HALF_WIDTH_DP * density

    val body = Path().apply {
        moveTo(x1 + normal.x * halfWidth, y1 + normal.y * halfWidth)
        lineTo(x2 + normal.x * halfWidth, y2 + normal.y * halfWidth)
        lineTo(x2 - normal.x * halfWidth, y2 - normal.y * halfWidth)
        lineTo(x1 - normal.x * halfWidth, y1 - normal.y * halfWidth)
        close()
    }
    drawPath(body, color = Color(0xFFF5E6A8).copy(alpha = 0.88f))
    drawPath(body, color = Color(0xFF8B7355).copy(alpha = 0.55f), style = Stroke(width = 1.5f * density))

    // There are 13 ticks at `t` = 0, 1/12, …, 1, so both ends get a tick. Indices 0, 3, 6, 9 and
    // 12 extend 8 dp on each side of the axis, and the rest extend 5 dp.
    repeat(13) { index ->
        val t = index / 12f
        val sx = x1 + dx * t
        val sy = y1 + dy * t
        val len = if (index % 3 == 0) 8f * density else 5f * density
        drawLine(
            color = Color(0xFF6B5344).copy(alpha = 0.7f),
            start = Offset(sx + normal.x * len, sy + normal.y * len),
            end = Offset(sx - normal.x * len, sy - normal.y * len),
            strokeWidth = 1f * density,
        )
    }

    val handlePos = InkRulerGeometry.rotateHandlePosition(ruler)
    val hx = handlePos.x * density
    val hy = handlePos.y * density
    drawCircle(color = Color(0xFF2F80ED).copy(alpha = 0.85f), radius = 10f * density, center = Offset(hx, hy))
    drawCircle(color = Color.White.copy(alpha = 0.9f), radius = 4f * density, center = Offset(hx, hy))
    drawCircle(
        color = Color(0xFF2F80ED).copy(alpha = 0.35f),
        radius = 6f * density,
        center = Offset(centerX, centerY),
    )
}

private fun normalized(v: Offset): Offset {
    val length = hypot(v.x, v.y)
    // Near-zero vectors are returned unchanged so that dividing by a tiny length cannot produce
    // huge or NaN components.
    if (length < 1e-4f) return v
    return Offset(v.x / length, v.y / length)
}
