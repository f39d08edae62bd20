/*
 * Works out which photo indices a flip spread and its neighbouring spreads show, then asks
 * StrokeLayerBitmapCache to pre-render stroke layers for those photos. photoIndicesNearSpread
 * widens a centre spread by a radius through photoIndicesForFlipSpread, and its list is meant to
 * feed prefetchPhotoItems.
 */
package com.jalvidor.livenote.handwriting

import com.jalvidor.livenote.data.Orientation
import com.jalvidor.livenote.data.PhotoItem

/**
 * 翻页时预解码目标组及相邻组位图。
 */
object StrokePrefetchHelper {

    fun photoIndicesForFlipSpread(spreadIndex: Int, orientation: Orientation): List<Int> =
        when (orientation) {
            // A horizontal spread n covers photos n-1 and n; a vertical spread n covers 2n-1 and
            // 2n, so spread 2 gives 3 and 4. Spread 0 yields -1 here, which photoIndicesNearSpread
            // filters out.
            Orientation.HORIZONTAL -> listOf(spreadIndex - 1, spreadIndex)
            Orientation.VERTICAL -> listOf(spreadIndex * 2 - 1, spreadIndex * 2)
        }

    /** 当前组及左右各 [radius] 组涉及的照片下标（去重）。 */
    fun photoIndicesNearSpread(
        centerSpread: Int,
        orientation: Orientation,
        photoCount: Int,
        radius: Int = 2,
    ): List<Int> {
        if (photoCount <= 0) return emptyList()
        return buildList {
            for (delta in -radius..radius) {
                addAll(photoIndicesForFlipSpread(centerSpread + delta, orientation))
            }
        }.distinct().filter { it in 0 until photoCount }
    }

    fun prefetchPhotoItems(
        photos: List<PhotoItem>,
        indices: Iterable<Int>,
        layoutWidthPx: Int,
        layoutHeightPx: Int,
        density: Float,
        maxEdgePx: Int,
        preview: Boolean = false,
    ) {
        for (index in indices) {
            val item = photos.getOrNull(index) ?: continue
            // Out-of-range indices and photos without strokes are skipped.
            if (item.strokes.isEmpty()) continue
            StrokeLayerBitmapCache.prefetch(
                strokes = item.strokes,
                layoutWidthPx = layoutWidthPx,
                layoutHeightPx = layoutHeightPx,
                density = density,
                maxEdgePx = maxEdgePx,
                preview = preview,
            )
        }
    }
}
