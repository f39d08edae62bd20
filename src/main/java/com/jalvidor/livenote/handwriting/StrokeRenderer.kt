/*
 * Draws strokes by handing each one to the InkBrushes brush for its style, either into a Compose
 * DrawScope or onto an Android Canvas with scale and offset. drawAll draws the list in order and
 * then any preview stroke on top. previewStroke builds a fixed sample wave for showing pen
 * settings.
 */
package com.jalvidor.livenote.handwriting

import android.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.jalvidor.livenote.editElement.PenStyle
import com.jalvidor.livenote.editElement.Stroke

object StrokeRenderer {

    fun drawStroke(drawScope: DrawScope, stroke: Stroke, density: Float) {
        // A stroke draws nothing only when both its samples and its points number fewer than two;
        // either list having two is enough.
        if (stroke.resolvedSamples().size < 2 && stroke.points.size < 2) return
        InkBrushes.forStyle(stroke.style).draw(drawScope, stroke, density)
    }

    fun invalidateCache(strokeId: String?) {
        StrokeRenderCache.invalidate(strokeId)
    }

    /**
     * 在 Android [Canvas] 上按缩放与偏移绘制笔迹。
     */
    fun drawStrokeOnAndroidCanvas(
        canvas: Canvas,
        stroke: Stroke,
        scaleX: Float,
        scaleY: Float,
        offsetX: Float,
        offsetY: Float,
    ) {
        if (stroke.resolvedSamples().size < 2 && stroke.points.size < 2) return
        InkBrushes.forStyle(stroke.style).drawOnAndroidCanvas(
            canvas, stroke, scaleX, scaleY, offsetX, offsetY,
        )
    }

    fun drawAll(
        scope: DrawScope,
        strokes: List<Stroke>,
        density: Float,
        previewStroke: Stroke? = null,
    ) {
        strokes.forEach { drawStroke(scope, it, density) }
        // Drawn last so the preview appears above committed strokes.
        previewStroke?.let { drawStroke(scope, it, density) }
    }

    fun previewStroke(
        style: PenStyle,
        color: Color,
        width: Float,
        opacity: Float,
    ): Stroke {
        // Five samples 50 ms apart with coordinates between 0.1 and 0.9, forming a wave around y
        // 0.5.
        val samples = listOf(
            StrokeSample(0.1f, 0.5f, 0L),
            StrokeSample(0.3f, 0.35f, 50L),
            StrokeSample(0.5f, 0.5f, 100L),
            StrokeSample(0.7f, 0.65f, 150L),
            StrokeSample(0.9f, 0.5f, 200L),
        )
        return Stroke(
            samples = samples,
            color = color.copy(alpha = opacity),
            width = width,
            style = style,
            id = "preview",
        )
    }
}
