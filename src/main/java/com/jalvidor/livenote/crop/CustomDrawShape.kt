/*
 * Turns a freehand point list into a Compose Shape by joining the points with straight segments
 * and closing back to the first point. The points are used exactly as given, and the size passed
 * in is ignored, so the outline does not scale with the layout.
 */
package com.jalvidor.livenote.crop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

class CustomDrawShape(private val points: List<Offset>): Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val genericPath = Path()

        // With no points the path stays empty and an empty Generic outline is returned. A single
        // point gives a closed path of zero area.
        if(points.isNotEmpty()) {
            genericPath.moveTo(points[0].x, points[0].y)

            for (i in 1 until points.size) {
                genericPath.lineTo(points[i].x, points[i].y)
            }

            genericPath.close()
        }

        return Outline.Generic(genericPath)
    }
}
