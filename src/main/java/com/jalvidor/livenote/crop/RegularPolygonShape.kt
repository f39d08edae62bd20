/*
 * Clips to a regular polygon with the given number of sides, inscribed in the largest circle
 * centered in the bounds, with the first vertex pointing straight up. The vertices are stepped
 * evenly around the circle and then closed into a path.
 */
package com.jalvidor.livenote.crop

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class RegularPolygonShape(private val sides: Int): Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val genericPath = Path()
        val centerX = size.width / 2
        val centerY = size.height / 2
        // Using the shorter side keeps the polygon regular in non-square bounds, leaving empty
        // bands along the longer axis.
        val radius = min(size.width, size.height) / 2

        // For sides ≤ 0 the loop never runs and the path stays empty.
        for (i in 0 until sides) {
            // Subtracting π/2 puts vertex 0 at the top, because y grows downward. With sides 6 the
            // step is 60°, so the vertices sit at -90°, -30°, 30° and so on; for a 100×100 size,
            // vertex 0 is (50,0).
            val angle = ((2 * Math.PI / sides) * i - Math.PI / 2).toFloat()
            val x = centerX + radius * cos(angle)
            val y = centerY + radius * sin(angle)
            if (i == 0) {
                genericPath.moveTo(x, y)
            } else {
                genericPath.lineTo(x, y)
            }
        }
        genericPath.close()

        return Outline.Generic(genericPath)
    }
}
