/*
 * A Compose spinner for the widget's to-do package. An infinite transition animates an angle from
 * 0 to 360. On each frame the Canvas rotates one 270° arc to that angle around its own centre.
 */
package com.jalvidor.widgettodo

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp

/**
 * An indeterminate spinner: a three-quarter ring turning once a second. size is in dp; the ring
 * takes its shorter side and is centred in the space the modifier gives.
 */
@Composable
fun SpinningProgressBar(
    modifier: Modifier = Modifier,
    size: Size,
    color: Color = Color.White,
) {
    val ringSize = size
    val transition = rememberInfiniteTransition(label = "SpinningProgressBar")
    // LinearEasing keeps the speed constant. 360 and 0 look the same, so the restart each second
    // shows no jump.
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 1000, easing = LinearEasing)),
        label = "SpinningProgressBarAngle"
    )
    Canvas(modifier = modifier) {
        // size is read as dp numbers, not pixels, and the canvas's own bounds are ignored. For a
        // size of 40×24 the diameter is 24dp, the stroke is 3dp and the arc box is 21dp. That
        // keeps half the stroke inside and half outside a 21dp circle, so the outer edge lands at
        // 24dp.
        val diameter = minOf(ringSize.width, ringSize.height).dp.toPx()
        val strokeWidth = diameter / 8f
        val arcDiameter = diameter - strokeWidth
        // rotate pivots on the canvas centre by default, the same point the arc is centred on, so
        // the ring spins in place.
        rotate(angle) {
            drawArc(
                color = color,
                startAngle = 0f,
                sweepAngle = 270f,
                useCenter = false,
                topLeft = Offset(center.x - arcDiameter / 2f, center.y - arcDiameter / 2f),
                size = Size(arcDiameter, arcDiameter),
                style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
            )
        }
    }
}
