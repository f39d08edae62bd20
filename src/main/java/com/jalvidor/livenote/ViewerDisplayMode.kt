package com.jalvidor.livenote

/**
 * Exactly two modes, so an exhaustive when handles both FLIP and GRID.
 */
private enum class ViewerDisplayMode {
    FLIP,
    GRID
}
