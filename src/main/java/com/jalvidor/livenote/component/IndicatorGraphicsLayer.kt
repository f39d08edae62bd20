package com.jalvidor.livenote.component

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

internal class IndicatorGraphicsLayer(
    private val indicatorAlpha: Float,
    private val density: Density,
    private val indicatorProgress: Float
) : (GraphicsLayerScope) -> Unit {
    /**
     * Example: progress 0.5 gives 7dp, which at density 2 becomes 14px. Alpha does not depend on
     * progress.
     */
    override fun invoke(scope: GraphicsLayerScope) {
        scope.alpha = indicatorAlpha
        // Slides down by up to 14dp as the progress goes from 0 to 1.
        scope.translationY = with(density) { (indicatorProgress * 14).dp.toPx() }
    }
}
