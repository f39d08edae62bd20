package com.jalvidor.livenote.component

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * Reads the current grid scroll freeze from the grid state, density and card height.
 */
internal class GridScrollFreezeProvider(
    private val gridState: LazyGridState,
    private val density: Density,
    private val gridCardHeight: Dp,
) : () -> GridScrollFreeze {
    /**
     * Nothing is cached here, so each call reads the grid state afresh and reflects the current
     * scroll position.
     */
    override fun invoke(): GridScrollFreeze = CoverLayoutSnapshot.readGridScrollFreeze(gridState, density, gridCardHeight)
}
