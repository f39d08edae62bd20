/*
 * Renders a stroke as overlapping translucent circles stamped at even spacing along its sampled
 * path, once for each entry in FEATHER_LAYERS. Both drawing methods compute the same stamp centres
 * from strokeSamples and StrokeMeshBuilder.interpolateAlongPath, then differ only in coordinate
 * mapping. The Compose path multiplies by density, while the Android Canvas path uses mapX/mapY
 * with scale and offset. The Android Canvas path draws straight onto the given canvas without its
 * own layer.
 */
package com.jalvidor.livenote.handwriting

import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.jalvidor.livenote.editElement.Stroke

/**
 * Watercolor: translucent circles stamped along the centerline in several feathered passes
 * of decreasing radius and alpha, composited together in one layer.
 */
object WatercolorBrush : InkBrush {

    override fun draw(scope: DrawScope, stroke: Stroke, density: Float) {
        val samples = strokeSamples(stroke)
        if (samples.isEmpty()) return

        // Spacing grows with width so overlap stays constant. At width 10, a stamp lands every 2.2
        // units, far closer than the circle's radius, so the stamps read as one band.
        val stampSpacing = stroke.width * STAMP_SPACING_FACTOR
        val stamps = StrokeMeshBuilder.interpolateAlongPath(samples, stampSpacing)

        scope.drawContext.canvas.nativeCanvas.apply {
            saveLayer(null, null)
            for ((radiusFactor, alphaFactor) in FEATHER_LAYERS) {
                // The radius is half the width times the layer factor, in pixels. At width 10 and
                // density 2, the outer pass gives 10 px and the innermost gives 4.5 px.
                val radiusPx = stroke.width * 0.5f * radiusFactor * density
                // Layer alpha scales the stroke's own alpha. An opaque stroke gets 0.18, 0.12 and
                // 0.07, and these build up where stamps and passes overlap.
                val alpha = (stroke.color.alpha * alphaFactor).coerceIn(0f, 1f)
                val stampColor = stroke.color.copy(alpha = alpha)
                stamps.forEach { (center, _) ->
                    scope.drawCircle(
                        color = stampColor,
                        radius = radiusPx,
                        center = Offset(center.x * density, center.y * density)
                    )
                }
            }
            // This pops the layer opened by saveLayer and composites it, so it must run after
            // every pass.
            restore()
        }
    }

    override fun drawOnAndroidCanvas(
        canvas: Canvas,
        stroke: Stroke,
        scaleX: Float,
        scaleY: Float,
        offsetX: Float,
        offsetY: Float
    ) {
        val samples = strokeSamples(stroke)
        if (samples.isEmpty()) return

        val stampSpacing = stroke.width * STAMP_SPACING_FACTOR
        val stamps = StrokeMeshBuilder.interpolateAlongPath(samples, stampSpacing)

        for ((radiusFactor, alphaFactor) in FEATHER_LAYERS) {
            // The radius uses only scaleX, so circles stay round under non-uniform scaling.
            val rx = stroke.width * 0.5f * radiusFactor * scaleX
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                color = stroke.color.toArgb()
                // Alpha is set after color because Paint's setColor also overwrites alpha with the
                // colour's own.
                alpha = (stroke.color.alpha * alphaFactor * 255).toInt().coerceIn(0, 255)
            }
            stamps.forEach { (s, _) ->
                val cx = mapX(s.x, scaleX, offsetX)
                val cy = mapY(s.y, scaleY, offsetY)
                canvas.drawCircle(cx, cy, rx, paint)
            }
        }
    }

    /**
     * This is a fraction of stroke width between stamp centres.
     */
    private const val STAMP_SPACING_FACTOR = 0.22f
    /**
     * Each pair is a radius factor and an alpha factor, drawn outermost first.
     */
    private val FEATHER_LAYERS = listOf(
        1.00f to 0.18f,
        0.72f to 0.12f,
        0.45f to 0.07f,
    )
}
