/*
 * Draws a crayon-like stroke by stamping translucent filled circles along the smoothed stroke
 * path, each with random size, opacity and position noise. Both targets seed the generator from
 * the stroke id and draw four random values per stamp in the same order. A stroke therefore keeps
 * the same texture on every redraw and on either canvas.
 */
package com.jalvidor.livenote.handwriting

import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toArgb
import com.jalvidor.livenote.editElement.Stroke
import kotlin.random.Random

object CrayonBrush : InkBrush {
    /**
     * Stamp spacing as a fraction of stroke width; a width of 10 asks interpolateAlongPath for a
     * stamp every 2.8 units.
     */
    private const val STAMP_SPACING_FACTOR = 0.28f

    override fun draw(scope: DrawScope, stroke: Stroke, density: Float) {
        val samples = strokeSamples(stroke)
        if (samples.isEmpty()) return

        val spacingCanvas = stroke.width * STAMP_SPACING_FACTOR
        val stamps = StrokeMeshBuilder.interpolateAlongPath(samples, spacingCanvas)
        // Seeding per stroke makes the noise repeat exactly between frames instead of flickering;
        // strokes without an id all share seed 0.
        val rnd = Random(strokeSeed(stroke))
        val baseRadiusPx = stroke.width * 0.38f * density

        stamps.forEach { (off, _) ->
            val sizeNoise = 0.75f + rnd.nextFloat() * 0.5f
            val r = baseRadiusPx * sizeNoise
            val alphaNoise = 0.55f + rnd.nextFloat() * 0.35f
            val a = (stroke.color.alpha * alphaNoise).coerceIn(0f, 1f)
            // Jitter reaches at most 7.5% of the stroke width either way, which is ±1.5 px for
            // width 10 at density 2.
            val jitterX = (rnd.nextFloat() - 0.5f) * stroke.width * 0.15f * density
            val jitterY = (rnd.nextFloat() - 0.5f) * stroke.width * 0.15f * density
            scope.drawCircle(
                color = stroke.color.copy(alpha = a),
                radius = r,
                center = Offset(
                    off.x * density + jitterX,
                    off.y * density + jitterY,
                ),
            )
        }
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
        if (samples.isEmpty()) return

        val spacingCanvas = stroke.width * STAMP_SPACING_FACTOR
        val stamps = StrokeMeshBuilder.interpolateAlongPath(samples, spacingCanvas)
        val rnd = Random(strokeSeed(stroke))
        // The radius follows scaleX only, so under a non-uniform scale the stamps stay circular
        // while their centres stretch.
        val baseRadiusPx = stroke.width * 0.38f * scaleX

        stamps.forEach { (off, _) ->
            val sizeNoise = 0.75f + rnd.nextFloat() * 0.5f
            val r = baseRadiusPx * sizeNoise
            val alphaNoise = 0.55f + rnd.nextFloat() * 0.35f
            val a = (stroke.color.alpha * alphaNoise).coerceIn(0f, 1f)
            val jitterX = (rnd.nextFloat() - 0.5f) * stroke.width * 0.15f * scaleX
            val jitterY = (rnd.nextFloat() - 0.5f) * stroke.width * 0.15f * scaleY
            canvas.drawCircle(
                mapX(off.x, scaleX, offsetX) + jitterX,
                mapY(off.y, scaleY, offsetY) + jitterY,
                r,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.FILL
                    color = stroke.color.toArgb()
                    // Alpha is set after color because assigning color also overwrites the paint's
                    // alpha.
                    alpha = (a * 255f).toInt().coerceIn(0, 255)
                },
            )
        }
    }
}
