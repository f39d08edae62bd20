package com.jalvidor.livenote

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Scales the offset around the focus point so that point stays in place while zooming.
suspend fun snapOffsetXForZoom(
    offsetX: Animatable<Float, AnimationVector1D>,
    actualZoom: Float,
    focusX: Float,
) {
    val currentOffsetX = offsetX.value
    // Offset 0, zoom 2, focus 100 gives 0*2 + 100*(1-2) = -100.
    val newOffsetX = currentOffsetX * actualZoom + focusX * (1 - actualZoom)
    offsetX.snapTo(newOffsetX)
}
