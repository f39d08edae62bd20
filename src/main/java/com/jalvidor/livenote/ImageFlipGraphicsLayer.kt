/*
 * Sets up a graphics layer that scales an image evenly by the viewer scale and turns it 180
 * degrees about the Y axis around its center, so the image shows mirrored on a turned leaf.
 */
package com.jalvidor.livenote

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

// 非横向书册底层翻页后的图片缩放与镜像
internal class ImageFlipGraphicsLayer(
    private val viewerScale: Float,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        with(scope) {
            scaleX = viewerScale
            scaleY = viewerScale
            rotationY = 180f
            transformOrigin = TransformOrigin.Center
        }
    }
}
