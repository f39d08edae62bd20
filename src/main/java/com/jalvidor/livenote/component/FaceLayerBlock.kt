package com.jalvidor.livenote.component

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

/** Graphics layer for the face cover: offset, faded by the wave and anchored at the top-left corner. */
internal class FaceLayerBlock(
    private val faceTx: Float,
    private val faceTy: Float,
    private val face: CoverFaceBounds,
    private val waveAlphaFactor: Float,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayers: GraphicsLayerScope) {
        graphicsLayers.translationX = faceTx
        graphicsLayers.translationY = faceTy
        // The two factors multiply, so either one at zero hides the face completely.
        graphicsLayers.alpha = face.alpha * waveAlphaFactor
        // Top-left pivot makes any scale or rotation grow from the corner instead of the centre.
        graphicsLayers.transformOrigin = TransformOrigin(0f, 0f)
    }
}
