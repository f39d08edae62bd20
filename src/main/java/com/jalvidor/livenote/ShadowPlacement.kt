/*
 * Places the shadow first and the content second, so the content is drawn above its shadow.
 */
package com.jalvidor.livenote

import androidx.compose.ui.layout.Placeable

internal class ShadowPlacement(
    private val shadowPlaceable: Placeable,
    private val offsetXPx: Int,
    private val blurRadiusPx: Int,
    private val offsetYPx: Int,
    private val contentPlaceable: Placeable
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(placementScope: Placeable.PlacementScope) {
        with(placementScope) {
            // Subtracting the blur radius shifts the shadow toward the start and top edges, e.g.
            // offset 4 with blur 10 places it at -6.
            shadowPlaceable.placeRelative(
                offsetXPx - blurRadiusPx,
                offsetYPx - blurRadiusPx
            )
            contentPlaceable.placeRelative(0, 0)
        }
    }
}
