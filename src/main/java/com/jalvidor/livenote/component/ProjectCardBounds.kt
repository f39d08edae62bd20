package com.jalvidor.livenote.component

import androidx.compose.ui.unit.Dp

/**
 * Geometry for a project card, in **Dp**.
 */
data class ProjectCardBounds(
    val x: Dp,
    val y: Dp,
    val width: Dp,
    val height: Dp
)
