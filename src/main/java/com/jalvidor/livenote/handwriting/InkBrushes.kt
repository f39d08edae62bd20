/*
 * Picks the InkBrush that renders a stroke for a given PenStyle.
 */
package com.jalvidor.livenote.handwriting

import com.jalvidor.livenote.editElement.PenStyle

internal object InkBrushes {
    /**
     * With no else branch, this when must cover every PenStyle, so a new style fails to compile
     * until it is mapped here.
     */
    fun forStyle(style: PenStyle): InkBrush =
        when (style) {
            PenStyle.PEN -> TaperedRibbonBrush
            PenStyle.PENCIL -> TexturedPencilBrush
            PenStyle.MARKER -> MarkerBrush
            PenStyle.MONOLINE -> MonolineBrush
            PenStyle.FOUNTAIN_PEN -> FountainPenBrush
            PenStyle.WATERCOLOR -> WatercolorBrush
            PenStyle.CRAYON -> CrayonBrush
        }
}
