/*
 * Sets up a graphics layer for horizontal back pages: it doubles the viewer scale, shifts the
 * image left by half the page width times density, and turns it 180 degrees about Y around the
 * center.
 */
package com.jalvidor.livenote

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

// 展开书册底层翻页后的图片缩放
internal class PageFlipGraphicsLayer(
    private val viewerScale: Float,
    private val pageSize: Size,
    private val density: Float,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        with(scope) {
            scaleX = viewerScale * 2f
            scaleY = viewerScale * 2f
            // For a page 300 wide at density 2, the shift is -300 px, so only part of the doubled
            // image lies inside the clipped page.
            translationX = -pageSize.width / 2 * density
            rotationY = 180f
            transformOrigin = TransformOrigin.Center
        }
    }
}
