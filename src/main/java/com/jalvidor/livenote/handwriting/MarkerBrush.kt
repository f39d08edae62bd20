/*
 * Renders a highlighter-style stroke as one uniform-width, round-capped polyline, either into a
 * Compose DrawScope or onto a plain Android Canvas with a caller-given scale and offset. Both
 * routes read the stroke's samples and skip strokes with fewer than two of them. Both scale the
 * stroke colour's own alpha by the shared MARKER_ALPHA factor and draw with a multiply blend.
 */
package com.jalvidor.livenote.handwriting

import android.graphics.Canvas as AndroidCanvas
import android.graphics.Paint
import android.graphics.Path as AndroidPath
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Build
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke as DrawStroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import com.jalvidor.livenote.editElement.Stroke

object MarkerBrush : InkBrush {
    /**
     * Multiplies the colour's existing alpha rather than replacing it, so a colour at alpha 0.8
     * ends at 0.8 × 0.35 = 0.28.
     */
    private const val MARKER_ALPHA = 0.35f

    override fun draw(scope: DrawScope, stroke: Stroke, density: Float) {
        val samples = strokeSamples(stroke)
        // A single sample gives no segment to stroke, so such a stroke draws nothing at all, not
        // even a dot.
        if (samples.size < 2) return
        // Stroke width is stored unscaled and becomes pixels through density. It is halved here
        // and doubled again at drawPath, so width 20 at density 2 gives a 40 px line.
        val halfWidth = stroke.width * 0.5f * density
        val markerColor = stroke.color.copy(
            alpha = (stroke.color.alpha * MARKER_ALPHA).coerceIn(0f, 1f),
        )
        // Each point is scaled by the same density as the width so the line and its thickness stay
        // in proportion.
        val path = Path().apply {
            moveTo(samples.first().x * density, samples.first().y * density)
            samples.drop(1).forEach { sample ->
                lineTo(sample.x * density, sample.y * density)
            }
        }
        // Drawing between this saveLayer and the restore below goes into a separate layer that
        // restore composites back onto the canvas, so the two calls must stay paired.
        scope.drawContext.canvas.nativeCanvas.saveLayer(null, null)
        scope.drawPath(
            path = path,
            color = markerColor,
            style = DrawStroke(
                width = halfWidth * 2f,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            ),
            blendMode = BlendMode.Multiply,
        )
        // Closes the layer opened above; leaving it out would keep later drawing on this canvas
        // inside that layer.
        scope.drawContext.canvas.nativeCanvas.restore()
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
        val path = AndroidPath().apply {
            // Every coordinate goes through mapX or mapY with its own axis scale and offset, so
            // the path lands in the target canvas's space.
            moveTo(mapX(samples.first().x, scaleX, offsetX), mapY(samples.first().y, scaleY, offsetY))
            samples.drop(1).forEach { sample ->
                lineTo(mapX(sample.x, scaleX, offsetX), mapY(sample.y, scaleY, offsetY))
            }
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            // Thickness follows scaleX only, so width 20 at scaleX 0.5 gives 10 px whatever scaleY
            // is.
            strokeWidth = stroke.width * scaleX
            // Setting color also sets the alpha channel, which the next line then overwrites. At
            // full alpha this gives (1.0 × 0.35 × 255).toInt() = 89.
            color = stroke.color.toArgb()
            alpha = (stroke.color.alpha * MARKER_ALPHA * 255).toInt().coerceIn(0, 255)
            // Paint.blendMode exists only from API 29 (Q); older versions get the same multiply
            // effect through a PorterDuff xfermode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                blendMode = android.graphics.BlendMode.MULTIPLY
            } else {
                xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
            }
        }
        canvas.drawPath(path, paint)
    }
}
