/*
 * Clips to a rectangle that fills the bounds, with equal circular corners whose radius is a
 * fraction of the shorter side.
 */
package com.jalvidor.livenote.crop

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

class RoundSquareShape(
    private val cornerRadiusPercent: Float = 0.15f
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        // Example: the default 0.15 on a 200×100 size gives a radius of 15 on every corner. The
        // shape fills the full bounds, so it is square only when the size is.
        val cornerRadius = minOf(size.width, size.height) * cornerRadiusPercent
        val path = Path().apply {
            addRoundRect(
                RoundRect(
                    rect = Rect(Offset.Zero, size),
                    cornerRadius = CornerRadius(cornerRadius)
                )
            )
        }
        return Outline.Generic(path)
    }
}
