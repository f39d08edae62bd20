/*
 * Draws a stroke as a filled ribbon through either a Compose DrawScope or an Android Canvas. Both
 * paths sample the stroke and get half-widths from StrokeMeshBuilder using half the stroke width,
 * then pass them to the shared ribbon drawer.
 */
package com.jalvidor.livenote.handwriting

import android.graphics.Canvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.jalvidor.livenote.editElement.Stroke

object TaperedRibbonBrush : InkBrush {
    override fun draw(scope: DrawScope, stroke: Stroke, density: Float) {
        val centre = strokeSamples(stroke)
        // A ribbon needs at least two centre points, so empty strokes and single-sample strokes
        // draw nothing.
        if (centre.size < 2) return
        val hw = StrokeMeshBuilder.halfWidthsForPen(centre, stroke.width * 0.5f)
        drawRibbonBrush(scope, stroke, density, hw)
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
        val hw = StrokeMeshBuilder.halfWidthsForPen(centre, stroke.width * 0.5f)
        drawRibbonOnAndroid(canvas, stroke, hw, scaleX, scaleY, offsetX, offsetY)
    }
}
