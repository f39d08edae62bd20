/*
 * Provides the ruler math used for drawing and pen input, in the same dp units as `InkRulerState`.
 * The ruler's infinite axis through its center is clipped to the canvas rectangle to get its
 * visible segment. A drawing guide runs parallel to the axis on one side, offset by the body half
 * width plus `DRAWING_OUTSET_DP`. `pickGuideSign` chooses that side from a point's position
 * relative to the axis, and `clampOntoDrawingGuide` then maps any point onto that side's guide
 * within the ruler's length. Hit tests for the move and rotate handles are plain radius checks.
 */
package com.jalvidor.livenote.handwriting

import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * 墨水尺的几何工具。
 *
 * 屏幕坐标系（与 Compose Canvas 一致）：x 水平向右，y 垂直向下，角度顺时针为正。
 */
object InkRulerGeometry {
    /** 尺上吸附区中轴线距离（dp）。 */
    const val SNAP_ENTER_DISTANCE_DP: Float = 28f

    /** 绘画虚线（外侧）距尺中轴的基准距离（dp）。 */
    const val DRAWING_OUTSET_DP: Float = 5f

    /** 尺身半宽（dp）。 */
    const val BODY_HALF_WIDTH_DP: Float = 12f

    /** 旋转手柄距右端的内缩距离（dp）。 */
    const val ROTATE_HANDLE_INSET_DP: Float = 36f

    private fun normalized(v: Offset): Offset {
        val length = hypot(v.x, v.y)
        if (length < 1e-4f) return v
        return Offset(v.x / length, v.y / length)
    }

    /** 尺的外法线：方向向量旋转 90°，角度为 0 时指向屏幕下方。 */
    fun outwardNormal(ruler: InkRulerState): Offset {
        val direction = ruler.direction()
        val normal = Offset(-direction.y, direction.x)
        return normalized(normal)
    }

    /**
     * This clips the line center + t·unit against the x slab and then the y slab, narrowing the
     * interval [tMin, tMax]. For example, center (50,50), direction (1,0) and a 100×80 canvas give
     * t in [-50,50], so the result is (0,50) and (100,50).
     */
    fun lineRectIntersections(
        center: Offset,
        direction: Offset,
        canvasWidth: Float,
        canvasHeight: Float,
    ): Pair<Offset, Offset>? {
        val unit = normalized(direction)
        var tMin = Float.NEGATIVE_INFINITY
        var tMax = Float.POSITIVE_INFINITY

        fun clip(origin: Float, delta: Float, min: Float, max: Float) {
            // A component that is effectively zero means the line runs parallel to that slab. If
            // the origin lies outside the slab, the interval is forced empty; otherwise that axis
            // leaves the interval unchanged.
            if (abs(delta) < 1e-6f) {
                if (origin < min || origin > max) {
                    tMin = 1f
                    tMax = 0f
                }
                return
            }
            val t1 = (min - origin) / delta
            val t2 = (max - origin) / delta
            tMin = maxOf(tMin, minOf(t1, t2))
            tMax = minOf(tMax, maxOf(t1, t2))
        }

        clip(center.x, unit.x, 0f, canvasWidth)
        clip(center.y, unit.y, 0f, canvasHeight)
        // An empty interval means the line misses the rectangle, and callers such as
        // `InkRulerState.endpoints` then fall back to the center.
        if (tMin > tMax) return null
        return (center + unit * tMin) to (center + unit * tMax)
    }

    fun projectOntoAxis(point: Offset, center: Offset, direction: Offset): Offset {
        val unit = normalized(direction)
        val relative = point - center
        // `along` is the signed distance from `center` along the axis, so the result is the foot
        // of the perpendicular on the infinite line.
        val along = relative.x * unit.x + relative.y * unit.y
        return center + unit * along
    }

    fun projectOntoSegment(point: Offset, segStart: Offset, segEnd: Offset): Offset {
        val segment = segEnd - segStart
        val lengthSquared = segment.x * segment.x + segment.y * segment.y
        if (lengthSquared < 1e-6f) return segStart
        val relative = point - segStart
        // Here `t` is the fraction along the segment and is clamped to [0,1], so points past
        // either end snap to that end. For example, a segment from (0,0) to (10,0) maps point
        // (15,3) to (10,0).
        val t = (relative.x * segment.x + relative.y * segment.y) / lengthSquared
        return segStart + segment * t.coerceIn(0f, 1f)
    }

    fun projectOntoRuler(point: Offset, ruler: InkRulerState): Offset =
        projectOntoAxis(point, ruler.center(), ruler.direction())

    fun perpendicularDistanceToRuler(point: Offset, ruler: InkRulerState): Float {
        val (a, b) = ruler.endpoints()
        // Measures against the clipped visible segment, not the infinite axis.
        return EraserEngine.distancePointToSegment(point, a, b)
    }

    fun shouldSnapToRuler(point: Offset, ruler: InkRulerState, maxDistance: Float = SNAP_ENTER_DISTANCE_DP): Boolean {
        return perpendicularDistanceToRuler(point, ruler) <= maxDistance
    }

    /** 笔落点相对尺面的哪一侧（+1 / -1）。 */
    fun pickGuideSign(point: Offset, ruler: InkRulerState): Float {
        val projected = projectOntoRuler(point, ruler)
        val normal = outwardNormal(ruler)
        // `signed` is the point's distance from the axis along the outward normal, positive on the
        // outward side.
        val signed = (point.x - projected.x) * normal.x + (point.y - projected.y) * normal.y
        // The comparison `|s−12| ≤ |s+12|` holds exactly when s ≥ 0. So a point on the axis gets
        // +1. For example, s = 3 compares 9 with 15 and gives +1.
        return if (abs(signed - BODY_HALF_WIDTH_DP) <= abs(signed + BODY_HALF_WIDTH_DP)) 1f else -1f
    }

    /** 将采样点投影到指定侧的绘画虚线（中轴线向外偏移 = 尺身半宽 + 间距）。 */
    fun projectOntoDrawingGuide(point: Offset, ruler: InkRulerState, guideSign: Float): Offset {
        val onRuler = projectOntoRuler(point, ruler)
        val normal = outwardNormal(ruler)
        // The offset is 12 + 5 = 17 dp from the axis.
        val offset = BODY_HALF_WIDTH_DP + DRAWING_OUTSET_DP
        return onRuler + normal * (guideSign * offset)
    }

    fun drawingGuideEndpoints(ruler: InkRulerState, guideSign: Float): Pair<Offset, Offset> {
        val (a, b) = ruler.endpoints()
        return projectOntoDrawingGuide(a, ruler, guideSign) to projectOntoDrawingGuide(b, ruler, guideSign)
    }

    fun clampOntoDrawingGuide(point: Offset, ruler: InkRulerState, guideSign: Float): Offset {
        val onLine = projectOntoDrawingGuide(point, ruler, guideSign)
        // The guide's ends are the ruler endpoints shifted sideways, so clamping keeps the point
        // within the ruler's length.
        val (a, b) = drawingGuideEndpoints(ruler, guideSign)
        return projectOntoSegment(onLine, a, b)
    }

    fun rotateHandlePosition(ruler: InkRulerState): Offset {
        val (_, end) = ruler.endpoints()
        val direction = ruler.direction()
        // `end` is the tMax intersection, which lies in the positive direction, so stepping back
        // 36 dp along the direction moves the handle inside the canvas edge.
        return end - direction * ROTATE_HANDLE_INSET_DP
    }

    fun hitTestRotateHandle(point: Offset, ruler: InkRulerState, thresholdDp: Float = 20f): Boolean =
        (point - rotateHandlePosition(ruler)).let { hypot(it.x, it.y) } <= thresholdDp

    fun hitTestMoveHandle(point: Offset, ruler: InkRulerState, thresholdDp: Float = 18f): Boolean =
        (point - ruler.center()).let { hypot(it.x, it.y) } <= thresholdDp

    /**
     * Because y points down, `atan2` gives degrees in (-180,180] that increase clockwise, which
     * matches the `angleDeg` convention.
     */
    fun angleFromCenterToPoint(center: Offset, point: Offset): Float =
        Math.toDegrees(
            atan2((point.y - center.y).toDouble(), (point.x - center.x).toDouble()),
        ).toFloat()

    fun samplesAlongLine(from: Offset, to: Offset, spacingDp: Float = 2f): List<StrokeSample> {
        val length = hypot(to.x - from.x, to.y - from.y)
        // A near-zero length yields one sample with timestamp 0.
        if (length < 0.5f) return listOf(StrokeSample(from.x, from.y, 0L))
        // For example, a length of 10 with a spacing of 2 gives 5 segments and 6 evenly spaced
        // samples, stamped 16 ms apart starting at the current time.
        val segments = (length / spacingDp).toInt().coerceAtLeast(1)
        val now = System.currentTimeMillis()
        return (0..segments).map { index ->
            val t = index.toFloat() / segments
            StrokeSample(
                from.x + (to.x - from.x) * t,
                from.y + (to.y - from.y) * t,
                now + index * 16L,
            )
        }
    }
}
