package com.jalvidor.livenote

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Scales the offset around the focus point so that point stays in place while zooming.
suspend fun snapOffsetYForZoom(
    offsetY: Animatable<Float, AnimationVector1D>,
    actualZoom: Float,
    focusY: Float,
) {
    // A zoom of 1 leaves the offset unchanged, whatever the focus.
    offsetY.snapTo(offsetY.value * actualZoom + focusY * (1 - actualZoom))
}
