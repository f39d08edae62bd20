/*
 * Clips to a star with the given number of points. Its vertices alternate between an outer radius
 * and a smaller inner radius around the center of the bounds, starting at the top.
 */
package com.jalvidor.livenote.crop

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.cos
import kotlin.math.sin

class StarShape(
    private val corners: Int = 5,
    private val innerRadiusRatio: Float = 0.38f
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val path = Path()
        val centerX = size.width / 2
        val centerY = size.height / 2
        val outerRadius = minOf(size.width, size.height) / 2
        // Example: a 100×100 size with the default ratio 0.38 gives an outer radius of 50 and an
        // inner radius of 19.
        val innerRadius = outerRadius * innerRadiusRatio

        // There are twice as many vertices as points: even indices are the tips and odd indices
        // the notches between them. With corners ≤ 0 the path stays empty.
        val totalPoints = corners * 2
        for (i in 0 until totalPoints) {
            // Each step is π/corners, which is 36° for five points. The -π/2 shift puts tip 0
            // straight up, at (50,0) for a 100×100 size.
            val angle = (Math.PI / corners * i).toFloat() - (Math.PI / 2).toFloat()
            val radius = if (i % 2 == 0) outerRadius else innerRadius
            val x = centerX + cos(angle) * radius
            val y = centerY + sin(angle) * radius
            if (i == 0) {
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }
        }
        path.close()
        return Outline.Generic(path)
    }
}
