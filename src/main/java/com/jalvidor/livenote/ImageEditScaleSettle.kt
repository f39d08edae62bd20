/*
 * Settles zoom and pan once a gesture ends. Each needed animation is launched as its own child
 * coroutine of the receiver scope, so the animations run together and the function returns without
 * waiting for them.
 */
package com.jalvidor.livenote

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// After a gesture: springs back to the centre when zoomed out below 1x,
// otherwise pulls the offsets back inside the bounds of the zoomed image.
suspend fun CoroutineScope.imageEditScaleSettle(
    scale: Animatable<Float, AnimationVector1D>,
    offsetX: Animatable<Float, AnimationVector1D>,
    offsetY: Animatable<Float, AnimationVector1D>,
    animateScaleBack: suspend () -> Unit,
    gestureScope: AwaitPointerEventScope,
) {
    if (scale.value < 1f) {
        launch { animateScaleBack() }
        // The spring arguments are a damping ratio of 0.5 and a stiffness of 200.
        launch { offsetX.animateTo(0f, spring(0.5f, 200f)) }
        launch { offsetY.animateTo(0f, spring(0.5f, 200f)) }
    } else {
        val currentScale = scale.value
        // The bound is half the extra size gained by zooming. A width of 400 at scale 1.5 gives
        // 400 * 0.5 / 2 = 100, so offsetX must lie in [-100, 100]. At exactly 1x the bound is 0.
        val maxOffsetX = (gestureScope.size.width.toFloat() * (currentScale - 1f)) / 2f
        val maxOffsetY = (gestureScope.size.height.toFloat() * (currentScale - 1f)) / 2f
        val clampedX = offsetX.value.coerceIn(-maxOffsetX, maxOffsetX)
        val clampedY = offsetY.value.coerceIn(-maxOffsetY, maxOffsetY)
        // Only an offset that lies outside its bound gets an animation.
        if (offsetX.value != clampedX) {
            launch {
                offsetX.animateTo(
                    clampedX,
                    spring(0.5f, 200f),
                )
            }
        }
        if (offsetY.value != clampedY) {
            launch {
                offsetY.animateTo(
                    clampedY,
                    spring(0.5f, 200f),
                )
            }
        }
    }
}
