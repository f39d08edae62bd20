/*
 * Applies a doubled viewer scale and a leftward shift based on the page width to a graphics layer.
 */
package com.jalvidor.livenote

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.GraphicsLayerScope

// 放大两倍后向左平移半个页面宽度（乘以 density 换算），让放大后的页面保持对位
internal class PageGraphicsLayer(
    private val viewerScale: Float,
    private val pageSize: Size,
    private val density: Float
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = viewerScale * 2f
        graphicsLayer.scaleY = viewerScale * 2f
        // E.g. a page width of 400 with density 2.5 gives translationX -500.
        graphicsLayer.translationX = -pageSize.width / 2 * density
    }
}
