package com.jalvidor.livenote.handwriting

import androidx.compose.ui.graphics.ImageBitmap
import com.jalvidor.livenote.editElement.Stroke

/**
 * 将笔画渲染为 [androidx.compose.ui.graphics.ImageBitmap]，通过 [StrokeLayerBitmapCache] 获取或异步渲染。
 *
 * @param strokes 当前笔画列表。
 * @param strokesRevision 笔画变更版本号。
 * @param layoutWidth/layoutHeight 画布像素尺寸。
 * @param densityValue displayDensity。
 * @param strokeCacheMaxEdgePx 缓存图长边像素上限，可为 null。
 * @param strokeCachePreview 是否为预览样式。
 * @return 渲染好的 [androidx.compose.ui.graphics.ImageBitmap]。
 */
internal suspend fun renderStrokeLayerBitmap(
    strokes: List<Stroke>,
    strokesRevision: Int,
    layoutWidth: Int,
    layoutHeight: Int,
    densityValue: Float,
    strokeCacheMaxEdgePx: Int?,
    strokeCachePreview: Boolean,
): ImageBitmap {
    // Every argument passes through unchanged, so any cache reuse or re-rendering is decided by
    // StrokeLayerBitmapCache alone.
    return StrokeLayerBitmapCache.getOrRenderAsync(
        strokes,
        strokesRevision,
        layoutWidth,
        layoutHeight,
        densityValue,
        strokeCacheMaxEdgePx,
        strokeCachePreview,
    )
}
