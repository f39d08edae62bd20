/*
 * The two viewer layouts, FLIP and GRID, as constants.
 */
package com.jalvidor.livenote

internal enum class ViewerDisplayMode {
    FLIP,
    GRID
}
