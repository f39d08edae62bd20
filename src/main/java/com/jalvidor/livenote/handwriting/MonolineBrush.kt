/*
 * Draws a monoline stroke by computing a half-width for each sample from the samples and the
 * stroke's base width, then passing them to the shared ribbon renderer. It can target either a
 * Compose DrawScope or an Android Canvas with scale and offset. Strokes with fewer than two
 * samples draw nothing.
 */
package com.jalvidor.livenote.handwriting

import android.graphics.Canvas as AndroidCanvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.jalvidor.livenote.editElement.Stroke

object MonolineBrush : InkBrush {
    override fun draw(scope: DrawScope, stroke: Stroke, density: Float) {
        val samples = strokeSamples(stroke)
        if (samples.size < 2) return
        // The base half-width stays in stroke units here; density is passed separately rather than
        // applied to it.
        drawRibbonBrush(
            scope = scope,
            stroke = stroke,
            density = density,
            halfWidths = StrokeMeshBuilder.halfWidthsForMonoline(
                samples = samples,
                baseHalfWidth = stroke.width * 0.5f,
            ),
        )
    }

    override fun drawOnAndroidCanvas(
        canvas: AndroidCanvas,
        stroke: Stroke,
        scaleX: Float,
        scaleY: Float,
        offsetX: Float,
        offsetY: Float,
    ) {
        val samples = strokeSamples(stroke)
        if (samples.size < 2) return
        // Uses the same half-widths as the on-screen path; scale and offset are handed to the
        // renderer instead of being applied here.
        drawRibbonOnAndroid(
            canvas = canvas,
            stroke = stroke,
            halfWidths = StrokeMeshBuilder.halfWidthsForMonoline(
                samples = samples,
                baseHalfWidth = stroke.width * 0.5f,
            ),
            scaleX = scaleX,
            scaleY = scaleY,
            offsetX = offsetX,
            offsetY = offsetY,
        )
    }
}
