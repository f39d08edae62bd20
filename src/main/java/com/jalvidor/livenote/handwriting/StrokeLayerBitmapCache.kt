/*
 * Draws a whole list of strokes into an offscreen ImageBitmap and keeps the results in a 32-entry
 * least-recently-used map, keyed by a stroke revision plus the pixel size rendered. Every entry
 * point first shrinks the layout size with effectiveMaxEdgePx and fitRenderSize, builds the key
 * with cacheKey and looks it up under cacheLock; on a miss it calls render and stores the bitmap.
 * getOrRenderAsync serializes renders through renderSemaphore, getOrRender renders on the calling
 * thread, and prefetch launches getOrRenderAsync in a background scope.
 */
package com.jalvidor.livenote.handwriting

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import com.jalvidor.livenote.editElement.Stroke
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * 职责：把完整笔迹层级渲染为 ImageBitmap 并缓存。
 * 线程模型：预取在 Default dispatcher；缓存读写在 [cacheLock] 内部。
 * 失败策略：超尺寸时按比例缩小渲染边界；不修改 [com.jalvidor.livenote.editElement.Stroke] 可见语义。
 */
object StrokeLayerBitmapCache {

    private const val MAX_ENTRIES: Int = 32

    /** 单边最大位图边（像素），超出后等比缩小渲染。 */
    private const val DEFAULT_MAX_EDGE_PX: Int = 768

    /** 页面卡片预览略低于全屏清晰度。 */
    private const val GRID_MAX_EDGE_PX: Int = 384

    /** 预览再缩小一档。 */
    private const val PREVIEW_SCALE: Float = 0.55f

    private val cacheLock: Any = Any()

    /**
     * With accessOrder set to true, every read moves its entry to the most recent end, so even
     * lookups change the map and must hold cacheLock.
     */
    private val cache: LinkedHashMap<String, ImageBitmap> =
        object : LinkedHashMap<String, ImageBitmap>(
            /* initialCapacity = */ MAX_ENTRIES,
            /* loadFactor = */ 0.75f,
            /* accessOrder = */ true,
        ) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>): Boolean {
                // Runs after each insertion: once a 33rd key is added, the least recently read or
                // written entry is dropped.
                return size > MAX_ENTRIES
            }
        }

    /**
     * SupervisorJob keeps one failed prefetch from cancelling the other prefetches in this scope.
     */
    private val prefetchScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** 同一时间只渲染一张位图。 */
    private val renderSemaphore: Semaphore = Semaphore(permits = 1)

    /**
     * 全量笔迹指纹：id、点数、坐标、宽度、样式与颜色。
     */
    fun strokesRevisionFast(strokes: List<Stroke>): Int {
        // Point coordinates are hashed too, so strokes moved by the lasso get a new revision. The
        // hash depends on stroke order, and Int overflow wraps silently.
        var hash = strokes.size
        for (stroke in strokes) {
            hash = hash * 31 + (stroke.id?.hashCode() ?: 0)
            // Both counts are summed, so strokes with the same total but a different split add the
            // same amount on this line.
            hash = hash * 31 + stroke.samples.size + stroke.points.size
            hash = hash * 31 + stroke.points.hashCode()
            // toBits hashes the exact float bit pattern, so any change in width changes the
            // revision.
            hash = hash * 31 + stroke.width.toBits()
            hash = hash * 31 + stroke.style.hashCode()
            hash = hash * 31 + stroke.color.hashCode()
        }
        return hash
    }

    /**
     * Returns the same value as strokesRevisionFast.
     */
    fun strokesRevision(strokes: List<Stroke>): Int = strokesRevisionFast(strokes)

    fun fitRenderSize(
        layoutWidthPx: Int,
        layoutHeightPx: Int,
        maxEdgePx: Int,
    ): IntSize {
        // A non-positive side yields a 1x1 bitmap size, not an empty or negative one.
        if (layoutWidthPx <= 0 || layoutHeightPx <= 0) {
            return IntSize(1, 1)
        }
        val longEdge = maxOf(layoutWidthPx, layoutHeightPx)
        if (longEdge <= maxEdgePx) {
            return IntSize(layoutWidthPx, layoutHeightPx)
        }
        // Example: 1080x1920 with a 768 limit gives scale 0.4 and a 432x768 result, keeping the
        // aspect ratio.
        val scale = maxEdgePx.toFloat() / longEdge.toFloat()
        return IntSize(
            width = (layoutWidthPx * scale).roundToInt().coerceAtLeast(1),
            height = (layoutHeightPx * scale).roundToInt().coerceAtLeast(1),
        )
    }

    fun effectiveMaxEdgePx(maxEdgePx: Int?, preview: Boolean): Int {
        // With no limit given, 768 is used; preview then gives 768 × 0.55 = 422.4 → 422, and the
        // grid limit 384 gives 211, raised to the 240 floor.
        val base = maxEdgePx ?: DEFAULT_MAX_EDGE_PX
        return if (preview) {
            (base * PREVIEW_SCALE).roundToInt().coerceAtLeast(240)
        } else {
            base
        }
    }

    /**
     * Expects the already fitted render size, not the layout size, or the key will not match
     * entries stored by the render paths.
     */
    fun get(revision: Int, renderWidthPx: Int, renderHeightPx: Int): ImageBitmap? {
        synchronized(cacheLock) {
            return cache[cacheKey(revision = revision, widthPx = renderWidthPx, heightPx = renderHeightPx)]
        }
    }

    /** 异步获取或渲染；渲染由 [renderSemaphore] 串行化。 */
    suspend fun getOrRenderAsync(
        strokes: List<Stroke>,
        revision: Int,
        layoutWidthPx: Int,
        layoutHeightPx: Int,
        density: Float,
        maxEdgePx: Int? = null,
        preview: Boolean = false,
    ): ImageBitmap {
        val fitted = fitRenderSize(
            layoutWidthPx = layoutWidthPx,
            layoutHeightPx = layoutHeightPx,
            maxEdgePx = effectiveMaxEdgePx(maxEdgePx, preview),
        )
        val key = cacheKey(revision = revision, widthPx = fitted.width, heightPx = fitted.height)
        // Fast path: a hit returns without waiting for the semaphore.
        synchronized(cacheLock) {
            cache[key]?.let { return it }
        }
        renderSemaphore.withPermit {
            // Checked again after acquiring the permit because another coroutine may have rendered
            // this key while this one waited.
            synchronized(cacheLock) {
                cache[key]?.let { return it }
            }
            // Drawing happens outside cacheLock, so get and other lookups are not held up by a
            // render.
            val bitmap = render(
                strokes = strokes,
                renderWidthPx = fitted.width,
                renderHeightPx = fitted.height,
                layoutWidthPx = layoutWidthPx,
                layoutHeightPx = layoutHeightPx,
                density = density,
            )
            synchronized(cacheLock) {
                cache[key] = bitmap
            }
            return bitmap
        }
    }

    /**
     * 同步获取或渲染（阻塞当前线程）。
     */
    fun getOrRender(
        strokes: List<Stroke>,
        revision: Int,
        layoutWidthPx: Int,
        layoutHeightPx: Int,
        density: Float,
        maxEdgePx: Int? = null,
        preview: Boolean = false,
    ): ImageBitmap {
        val fitted = fitRenderSize(
            layoutWidthPx = layoutWidthPx,
            layoutHeightPx = layoutHeightPx,
            maxEdgePx = effectiveMaxEdgePx(maxEdgePx, preview),
        )
        val key = cacheKey(revision = revision, widthPx = fitted.width, heightPx = fitted.height)
        synchronized(cacheLock) {
            cache[key]?.let { return it }
        }
        // Unlike getOrRenderAsync, this takes no permit from renderSemaphore, so it can draw at
        // the same time as an async render.
        val bitmap = render(
            strokes = strokes,
            renderWidthPx = fitted.width,
            renderHeightPx = fitted.height,
            layoutWidthPx = layoutWidthPx,
            layoutHeightPx = layoutHeightPx,
            density = density,
        )
        synchronized(cacheLock) {
            cache[key] = bitmap
        }
        return bitmap
    }

    /**
     * 后台预热缓存。
     */
    fun prefetch(
        strokes: List<Stroke>,
        layoutWidthPx: Int,
        layoutHeightPx: Int,
        density: Float,
        maxEdgePx: Int? = null,
        preview: Boolean = false,
    ) {
        // Empty stroke lists and non-positive sizes are skipped here, while the two getOrRender
        // methods would render them at 1x1.
        if (strokes.isEmpty() || layoutWidthPx <= 0 || layoutHeightPx <= 0) {
            return
        }
        // The revision is computed here from the strokes rather than supplied by the caller as in
        // the other entry points.
        val revision = strokesRevisionFast(strokes)
        val fitted = fitRenderSize(
            layoutWidthPx = layoutWidthPx,
            layoutHeightPx = layoutHeightPx,
            maxEdgePx = effectiveMaxEdgePx(maxEdgePx, preview),
        )
        val key = cacheKey(revision = revision, widthPx = fitted.width, heightPx = fitted.height)
        // This check only avoids launching a coroutine; getOrRenderAsync checks the cache again
        // before rendering.
        synchronized(cacheLock) {
            if (cache.containsKey(key)) {
                return
            }
        }
        prefetchScope.launch {
            getOrRenderAsync(
                strokes = strokes,
                revision = revision,
                layoutWidthPx = layoutWidthPx,
                layoutHeightPx = layoutHeightPx,
                density = density,
                maxEdgePx = maxEdgePx,
                preview = preview,
            )
        }
    }

    /**
     * A render already in progress still stores its bitmap after this returns.
     */
    fun clear() {
        synchronized(cacheLock) {
            cache.clear()
        }
    }

    /**
     * Example: revision 12345 at 432x768 gives the key "12345:432x768".
     */
    private fun cacheKey(revision: Int, widthPx: Int, heightPx: Int): String {
        return "$revision:${widthPx}x$heightPx"
    }

    internal fun render(
        strokes: List<Stroke>,
        renderWidthPx: Int,
        renderHeightPx: Int,
        layoutWidthPx: Int,
        layoutHeightPx: Int,
        density: Float,
    ): ImageBitmap {
        val scaleX = renderWidthPx.toFloat() / layoutWidthPx.coerceAtLeast(1)
        val scaleY = renderHeightPx.toFloat() / layoutHeightPx.coerceAtLeast(1)
        // Example: layout 1080x1920 rendered at 432x768 with density 3 gives scale 0.4 and
        // effective density 1.2, so strokes shrink with the bitmap.
        val effectiveDensity = density * minOf(scaleX, scaleY)
        // A new bitmap is allocated each call; the cache keeps it until evicted or cleared.
        val image = ImageBitmap(renderWidthPx, renderHeightPx)
        val drawScope = CanvasDrawScope()
        val canvas = Canvas(image)
        // draw() sets density, direction, canvas and size for the block and restores them after.
        drawScope.draw(
            Density(effectiveDensity),
            LayoutDirection.Ltr,
            canvas,
            Size(renderWidthPx.toFloat(), renderHeightPx.toFloat()),
        ) {
            // save and restore bracket the stroke drawing so canvas state changed inside the loop
            // does not outlast this block.
            canvas.save()
            strokes.forEach { stroke ->
                StrokeRenderer.drawStroke(
                    drawScope = this,
                    stroke = stroke,
                    density = effectiveDensity,
                )
            }
            canvas.restore()
        }
        return image
    }

    /** 网格卡片预览的最大位图边。 */
    fun gridMaxEdgePx(): Int = GRID_MAX_EDGE_PX
}
