/*
 * Holds a card's position and size within a grid, all in Dp.
 */
package com.jalvidor.livenote.component

import androidx.compose.ui.unit.Dp

data class GridCardPlacement(
    val x: Dp,
    val y: Dp,
    val width: Dp,
    val height: Dp
)
