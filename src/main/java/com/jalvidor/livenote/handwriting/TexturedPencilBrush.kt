/*
 * Draws a pencil-like stroke as a ribbon body with a grain layer laid over it. The body's
 * half-widths come from StrokeMeshBuilder with PENCIL_HARDNESS_SCALE as an extra argument. The
 * Compose and Android Canvas paths use the same order, ribbon first and grain second, so the grain
 * always sits on top of the body.
 */
package com.jalvidor.livenote.handwriting

import android.graphics.Canvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.jalvidor.livenote.editElement.Stroke

object TexturedPencilBrush : InkBrush {
    override fun draw(scope: DrawScope, stroke: Stroke, density: Float) {
        val centre = strokeSamples(stroke)
        if (centre.size < 2) return
        val hw = StrokeMeshBuilder.halfWidthsForPen(centre, stroke.width * 0.5f, PENCIL_HARDNESS_SCALE)
        drawRibbonBrush(scope, stroke, density, hw)
        // Grain gets the stroke itself rather than the sampled centre line or the half-widths, so
        // it does not depend on the hardness-scaled widths.
        drawGrain(scope, stroke, density, GRAIN_SPACING, GRAIN_RADIUS_FACTOR, GRAIN_ALPHA_FACTOR)
    }

    override fun drawOnAndroidCanvas(
        canvas: Canvas,
        stroke: Stroke,
        scaleX: Float,
        scaleY: Float,
        offsetX: Float,
        offsetY: Float,
    ) {
        val centre = strokeSamples(stroke)
        if (centre.size < 2) return
        val hw = StrokeMeshBuilder.halfWidthsForPen(centre, stroke.width * 0.5f, PENCIL_HARDNESS_SCALE)
        drawRibbonOnAndroid(canvas, stroke, hw, scaleX, scaleY, offsetX, offsetY)
        // Grain uses the same scale and offset as the ribbon call above so the two layers line up
        // on the canvas.
        drawGrainOnAndroid(
            canvas,
            stroke,
            scaleX,
            scaleY,
            offsetX,
            offsetY,
            GRAIN_SPACING,
            GRAIN_RADIUS_FACTOR,
            GRAIN_ALPHA_FACTOR,
        )
    }

    private const val PENCIL_HARDNESS_SCALE = 0.12f
    private const val GRAIN_SPACING = 0.18f
    private const val GRAIN_RADIUS_FACTOR = 0.12f
    private const val GRAIN_ALPHA_FACTOR = 0.55f
}
