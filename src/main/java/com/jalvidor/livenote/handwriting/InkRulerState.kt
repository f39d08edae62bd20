/*
 * Holds an immutable ruler pose: its center, its angle in degrees and the canvas size. It derives
 * a unit direction from the angle: 0° gives (1,0) and 90° gives (0,1), which points down. The
 * visible endpoints are where the axis through the center crosses the canvas rectangle.
 */
package com.jalvidor.livenote.handwriting

import androidx.compose.ui.geometry.Offset
import kotlin.math.cos
import kotlin.math.sin

data class InkRulerState(
    val centerX: Float,
    val centerY: Float,
    val angleDeg: Float,
    val canvasWidth: Float,
    val canvasHeight: Float,
) {
    val angleRad: Float get() = Math.toRadians(angleDeg.toDouble()).toFloat()

    fun direction(): Offset = Offset(cos(angleRad), sin(angleRad))

    fun center(): Offset = Offset(centerX, centerY)

    /** 直线两端在画布矩形上的裁剪端点；无交点时两端都取中心。 */
    fun endpoints(): Pair<Offset, Offset> =
        InkRulerGeometry.lineRectIntersections(center(), direction(), canvasWidth, canvasHeight)
            ?: (center() to center())
}
