/*
 * Moves the horizontal offset by the x delta of a drag.
 */
package com.jalvidor.livenote

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

suspend fun panOffsetX(
    offsetX: Animatable<Float, AnimationVector1D>,
    offset: Offset,
) {
    // Snaps without animation and without clamping.
    offsetX.snapTo(offsetX.value + offset.x)
}
