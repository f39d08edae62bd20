/*
 * Draws a fountain-pen stroke as one filled ribbon. StrokeMeshBuilder.halfWidthsForFountain
 * derives per-sample half-widths from half the stroke width, and the shared ribbon helpers outline
 * and fill them on a Compose DrawScope or an Android Canvas. Strokes with fewer than two smoothed
 * samples draw nothing.
 */
package com.jalvidor.livenote.handwriting

import android.graphics.Canvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.jalvidor.livenote.editElement.Stroke

/** 钢笔：按钢笔半宽绘制带状笔划。 */
object FountainPenBrush : InkBrush {
    override fun draw(scope: DrawScope, stroke: Stroke, density: Float) {
        val samples = strokeSamples(stroke)
        // The early return skips the half-width calculation for strokes that could not form a
        // ribbon anyway.
        if (samples.size < 2) return
        val baseHw = stroke.width * 0.5f
        val halfW = StrokeMeshBuilder.halfWidthsForFountain(samples, baseHw)
        drawRibbonBrush(scope, stroke, density, halfW)
    }

    override fun drawOnAndroidCanvas(
        canvas: Canvas,
        stroke: Stroke,
        scaleX: Float,
        scaleY: Float,
        offsetX: Float,
        offsetY: Float,
    ) {
        val samples = strokeSamples(stroke)
        if (samples.size < 2) return
        val baseHw = stroke.width * 0.5f
        val halfW = StrokeMeshBuilder.halfWidthsForFountain(samples, baseHw)
        drawRibbonOnAndroid(canvas, stroke, halfW, scaleX, scaleY, offsetX, offsetY)
    }
}
