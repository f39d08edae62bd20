/*
 * Clips to a rhombus whose corners are the midpoints of the four edges of the bounds, so it
 * stretches to any width and height. For a 100×200 size the corners are (50,0), (100,100),
 * (50,200) and (0,100).
 */
package com.jalvidor.livenote.crop

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

class DiamondShape: Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val genericPath = Path().apply {
            moveTo(size.width / 2, 0f) //top center
            lineTo(size.width, size.height / 2) //right center
            lineTo(size.width / 2, size.height) // bottom center
            lineTo(0f, size.height / 2) // left center
            close()
        }

        return Outline.Generic(genericPath)
    }
}
