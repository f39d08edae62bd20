/*
 * Defines the brush contract for drawing a stroke on two targets and the helpers the brushes
 * share. All helpers read smoothed samples through strokeSamples and seed randomness from
 * strokeSeed. The Compose paths scale positions and sizes by density. The Android paths build
 * geometry in stroke units and map each point through mapX and mapY.
 */
package com.jalvidor.livenote.handwriting

import android.graphics.Canvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.jalvidor.livenote.editElement.Stroke
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.toArgb
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/** 笔刷策略：在 Compose 与 Android 画布上绘制一条笔划。 */
interface InkBrush {
    /**
     * Density converts stroke units into DrawScope pixels; the helpers below multiply positions
     * and radii by it.
     */
    fun draw(scope: DrawScope, stroke: Stroke, density: Float)

    /**
     * 在 Android 画布上绘制：[stroke] 的坐标经缩放与偏移映射为 View 像素。
     */
    fun drawOnAndroidCanvas(
        canvas: Canvas,
        stroke: Stroke,
        scaleX: Float,
        scaleY: Float,
        offsetX: Float,
        offsetY: Float,
    )
}

/**
 * Every helper reads samples through here, so all drawing works from StrokeRenderCache.smoothed
 * rather than raw stroke samples.
 */
internal fun strokeSamples(stroke: Stroke): List<StrokeSample> =
    StrokeRenderCache.smoothed(stroke)

internal fun strokeSeed(stroke: Stroke): Long = stroke.id?.hashCode()?.toLong() ?: 0L

// Closed outline: left edge forward, then right edge back to the start.
private fun buildRibbonPath(ribbon: List<StrokeMeshBuilder.RibbonPoint>): Path =
    Path().apply {
        // first() throws on an empty list; both callers only pass ribbons with at least two
        // points.
        val firstPoint = ribbon.first()
        moveTo(firstPoint.left.x, firstPoint.left.y)
        ribbon.drop(1).forEach { p -> lineTo(p.left.x, p.left.y) }
        // Walking the right edge in reverse keeps the outline from crossing itself, and close()
        // joins the right edge's start back to the left edge's start.
        ribbon.asReversed().forEach { p -> lineTo(p.right.x, p.right.y) }
        close()
    }

private fun buildAndroidRibbonPath(
    ribbon: List<StrokeMeshBuilder.RibbonPoint>,
    scaleX: Float,
    scaleY: Float,
    offsetX: Float,
    offsetY: Float,
): android.graphics.Path {
    val path = android.graphics.Path()
    val firstPoint = ribbon.first()
    path.moveTo(
        mapX(firstPoint.left.x, scaleX, offsetX),
        mapY(firstPoint.left.y, scaleY, offsetY),
    )
    ribbon.drop(1).forEach { p ->
        path.lineTo(mapX(p.left.x, scaleX, offsetX), mapY(p.left.y, scaleY, offsetY))
    }
    ribbon.asReversed().forEach { p ->
        path.lineTo(mapX(p.right.x, scaleX, offsetX), mapY(p.right.y, scaleY, offsetY))
    }
    path.close()
    return path
}

internal fun drawRibbonBrush(
    scope: DrawScope,
    stroke: Stroke,
    density: Float,
    halfWidths: List<Float>,
)
{
    val samples = strokeSamples(stroke)
    if (samples.size < 2) return
    // Passing density makes buildRibbon return pixel coordinates directly.
    val ribbon = StrokeMeshBuilder.buildRibbon(samples, halfWidths, density)
    if (ribbon.size < 2) return
    // Alpha is clamped into 0..1 before filling.
    scope.drawPath(buildRibbonPath(ribbon), color = stroke.color.copy(alpha = stroke.color.alpha.coerceIn(0f, 1f)))
}

internal fun drawRibbonOnAndroid(
    canvas: Canvas,
    stroke: Stroke,
    halfWidths: List<Float>,
    scaleX: Float,
    scaleY: Float,
    offsetX: Float,
    offsetY: Float,
) {
    val samples = strokeSamples(stroke)
    if (samples.size < 2) return
    // Density 1 keeps the ribbon in stroke units, and each vertex is mapped afterwards, so a
    // non-uniform scale also stretches the ribbon's width.
    val ribbon = StrokeMeshBuilder.buildRibbon(samples, halfWidths, 1f)
    if (ribbon.size < 2) return
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = stroke.color.toArgb()
        // Alpha follows color because setting color replaces the paint's alpha; a stroke alpha of
        // 0.5 becomes 127.
        alpha = (stroke.color.alpha * 255).toInt().coerceIn(0, 255)
    }
    canvas.drawPath(buildAndroidRibbonPath(ribbon, scaleX, scaleY, offsetX, offsetY), paint)
}

internal fun drawGrain(
    scope: DrawScope,
    stroke: Stroke,
    density: Float,
    spacingFactor: Float,
    radiusFactor: Float,
    alphaScale: Float,
) {
    val samples = strokeSamples(stroke)
    if (samples.isEmpty()) return
    val step = stroke.width * spacingFactor
    val points = StrokeMeshBuilder.interpolateAlongPath(samples, step)
    val rng = Random(strokeSeed(stroke))
    val baseRadius = stroke.width * radiusFactor * density
    for ((p, angleAlong) in points) {
        // Each interpolated point gets two to four grains.
        val grains = 2 + rng.nextInt(3)
        repeat(grains) {
            // Grains sit up to 0.35 stroke widths from the point, within 0.6 radians either side
            // of the along-path angle; width 8 at density 2 allows up to 5.6 px.
            val r = rng.nextFloat() * stroke.width * 0.35f * density
            val a = angleAlong + (rng.nextFloat() - 0.5f) * 1.2f
            val ox = cos(a) * r
            val oy = sin(a) * r
            // The per-grain factor runs from 0.4 to 1.0 before alphaScale, and the radius factor
            // below runs from 0.5 to 1.3.
            val alpha = (stroke.color.alpha * alphaScale * (0.4f + rng.nextFloat() * 0.6f)).coerceIn(0f, 1f)
            scope.drawCircle(
                color = stroke.color.copy(alpha = alpha),
                radius = baseRadius * (0.5f + rng.nextFloat() * 0.8f),
                center = Offset(p.x * density + ox, p.y * density + oy),
            )
        }
    }
}

/**
 * The generator is drawn in the same order as drawGrain, so with scaleX equal to density both
 * targets place the same grains; grain offsets and radii follow scaleX only.
 */
internal fun drawGrainOnAndroid(
    canvas: Canvas,
    stroke: Stroke,
    scaleX: Float,
    scaleY: Float,
    offsetX: Float,
    offsetY: Float,
    spacingFactor: Float,
    radiusFactor: Float,
    alphaScale: Float,
) {
    val samples = strokeSamples(stroke)
    if (samples.isEmpty()) return
    val step = stroke.width * spacingFactor
    val points = StrokeMeshBuilder.interpolateAlongPath(samples, step)
    val rng = Random(strokeSeed(stroke))
    val baseRadius = stroke.width * radiusFactor * scaleX
    for ((p, angleAlong) in points) {
        val grains = 2 + rng.nextInt(3)
        repeat(grains) {
            val r = rng.nextFloat() * stroke.width * 0.35f * scaleX
            val a = angleAlong + (rng.nextFloat() - 0.5f) * 1.2f
            val ox = cos(a) * r
            val oy = sin(a) * r
            val grainAlpha = (stroke.color.alpha * alphaScale * (0.4f + rng.nextFloat() * 0.6f)).coerceIn(0f, 1f)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                color = stroke.color.toArgb()
                alpha = (grainAlpha * 255).toInt().coerceIn(0, 255)
            }
            canvas.drawCircle(
                mapX(p.x, scaleX, offsetX) + ox,
                mapY(p.y, scaleY, offsetY) + oy,
                baseRadius * (0.5f + rng.nextFloat() * 0.8f),
                paint,
            )
        }
    }
}

/**
 * Linear mapping from stroke units to view pixels: x=10, scaleX=2, offsetX=5 gives 25.
 */
internal fun mapX(x: Float, scaleX: Float, offsetX: Float) = offsetX + x * scaleX

internal fun mapY(y: Float, scaleY: Float, offsetY: Float) = offsetY + y * scaleY
