package com.jalvidor.livenote.component

import androidx.compose.ui.unit.Dp

/** 封面脸的布局盒（与 [CoverFaceLayoutMetrics] 同一套算式）。 */
data class CoverFaceBounds(
    val x: Dp,
    val y: Dp,
    val width: Dp,
    val height: Dp,
    val scale: Float = 1f,
    val rotationY: Float = 0f,
    val alpha: Float = 1f
)
