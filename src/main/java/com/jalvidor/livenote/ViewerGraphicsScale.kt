/*
 * Scales a graphics layer evenly on both axes by viewerScale, without the doubling or shift that
 * PageGraphicsLayer adds.
 */
package com.jalvidor.livenote

import androidx.compose.ui.graphics.GraphicsLayerScope

internal class ViewerGraphicsScale(
    private val viewerScale: Float
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = viewerScale
        graphicsLayer.scaleY = viewerScale
    }
}
