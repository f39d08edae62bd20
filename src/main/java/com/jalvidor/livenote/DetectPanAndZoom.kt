package com.jalvidor.livenote

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.detectPanAndZoom(
    scale: Animatable<Float, AnimationVector1D>,
    scope: kotlinx.coroutines.CoroutineScope,
    isDrawingMode: androidx.compose.runtime.MutableState<Boolean>,
    offsetX: Animatable<Float, AnimationVector1D>,
    offsetY: Animatable<Float, AnimationVector1D>,
) {
    // Wait for the first pointer down; in drawing mode an already consumed down also starts the gesture
    awaitFirstDown(requireUnconsumed = !isDrawingMode.value)
    // The first down is only awaited; the loop starts from the event that follows it, so that down
    // is never measured here.
    var event = awaitPointerEvent()

    while (true) {
        val pressCount = event.changes.count { it.pressed }

        // ── Pan / Zoom (single pointer only when not drawing) ──
        if (pressCount >= 2) {
            // Multi-touch: try pan/zoom
            val zoomDelta = event.calculateZoom()
            val panDelta = event.calculatePan()

            // Passing false takes the centroid from the pointers' previous positions, not their
            // current ones.
            val centroid = event.calculateCentroid(false)

            // Zoom wins over pan: an event that changes the spread ignores its pan.
            if (zoomDelta != 1f) {
                // ── Pinch: zoom ──
                val oldScale = scale.value
                // The scale is clamped to 0.5–3, and the offsets use the clamped ratio. For
                // example, 2.8 × 1.2 = 3.36 clamps to 3, so actualZoom ≈ 1.071.
                val newScale = (oldScale * zoomDelta).coerceIn(0.5f, 3f)
                val actualZoom = newScale / oldScale

                // At a limit the clamp makes the ratio exactly 1, so nothing moves.
                if (actualZoom != 1f) {
                    val boxHalfW = size.width / 2f
                    val boxHalfH = size.height / 2f
                    // The focal point is measured from the box centre: a centroid x of 300 in a
                    // 400-wide box gives 100.
                    val focalFromCenterX = centroid.x - boxHalfW
                    val focalFromCenterY = centroid.y - boxHalfH

                    // Each update is launched so the pointer loop never suspends waiting for it.
                    scope.launch { scale.snapTo(newScale) }
                    scope.launch { snapOffsetXForZoom(offsetX, actualZoom, focalFromCenterX) }
                    scope.launch { snapOffsetYForZoom(offsetY, actualZoom, focalFromCenterY) }
                }
            } else if (panDelta != Offset.Zero) {
                // ── Two-finger drag: pan the image by the raw finger movement ──
                scope.launch { offsetX.snapTo(offsetX.value + panDelta.x) }
                scope.launch { offsetY.snapTo(offsetY.value + panDelta.y) }
            }

            // Consume all pointer changes
            event.changes.forEach { it.consume() }
        } else if (pressCount == 1 && !isDrawingMode.value) {
            // Single pointer in pan mode: pan only if no other handler consumed the event
            val panDelta = event.calculatePan()
            // A single pointer pans only if no change in the event was consumed.
            if (!event.changes.any { it.isConsumed }) {
                if (panDelta != Offset.Zero) {
                    scope.launch { offsetX.snapTo(offsetX.value + panDelta.x) }
                    scope.launch { offsetY.snapTo(offsetY.value + panDelta.y) }
                }
            }
        }

        // Wait for the next event while any pointer is still pressed
        if (event.changes.any { it.pressed }) {
            event = awaitPointerEvent()
        } else {
            // All pointers lifted — gesture complete, settle snap
            scope.launch {
                // Settling runs in the outer scope and continues after this function returns.
                imageEditScaleSettle(scale, offsetX, offsetY, { scale.animateTo(1f, spring(0.5f, 200f)) }, this@detectPanAndZoom)
            }
            return
        }
    }
}
