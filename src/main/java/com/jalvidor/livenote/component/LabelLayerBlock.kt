/*
 * Sets up a cover label's graphics layer: shifted by the given offsets and faded by both alphas.
 */
package com.jalvidor.livenote.component

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

internal class LabelLayerBlock(
    private val labelTx: Float,
    private val labelTy: Float,
    private val label: CoverFaceBounds,
    private val waveAlphaFactor: Float,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayers: GraphicsLayerScope) {
        graphicsLayers.translationX = labelTx
        graphicsLayers.translationY = labelTy
        // Both factors multiply, e.g. a label alpha of 0.8 with a wave factor of 0.5 gives 0.4.
        graphicsLayers.alpha = label.alpha * waveAlphaFactor
        graphicsLayers.transformOrigin = TransformOrigin(0f, 0f)
    }
}
