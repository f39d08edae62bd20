/*
 * Shows a page's strokes as an image layer. It uses a baked overlay file when that file still
 * matches, and otherwise renders the strokes in memory. A revision of the stroke list, together
 * with the layout size, decides whether the file is current; if it is, Coil loads it at the fitted
 * render size. If not, a launched effect takes a cached bitmap or renders one off the main thread,
 * shows it, and schedules a bake so later views can use the file.
 */
package com.jalvidor.livenote.handwriting

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.jalvidor.livenote.editElement.Stroke
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ViewerStrokeOverlay(
    strokes: List<Stroke>,
    overlayFile: File,
    layoutWidthPx: Int,
    layoutHeightPx: Int,
    density: Float,
    maxEdgePx: Int?,
    preview: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Recomputed only when the strokes list changes. The revision keys the file check, both Coil
    // cache keys and the bitmap cache.
    val revision = remember(strokes) { StrokeLayerBitmapCache.strokesRevisionFast(strokes) }
    // The file check is remembered, so it runs once per path, revision and layout size rather than
    // on every recomposition.
    val valid = remember(overlayFile.path, revision, layoutWidthPx, layoutHeightPx) {
        StrokeOverlayStore.isValid(overlayFile, revision, layoutWidthPx, layoutHeightPx)
    }
    val effectiveMaxPx = StrokeLayerBitmapCache.effectiveMaxEdgePx(maxEdgePx, preview)
    // The render size is the layout size fitted within an edge limit that also depends on preview.
    val renderSize: IntSize = remember(layoutWidthPx, layoutHeightPx, effectiveMaxPx) {
        StrokeLayerBitmapCache.fitRenderSize(layoutWidthPx, layoutHeightPx, effectiveMaxPx)
    }
    var loaded by remember { mutableStateOf<ImageBitmap?>(null) }

    if (valid) {
        // Putting the revision in both cache keys gives a rewritten overlay file a new cache
        // entry, so a stale image is not served.
        val request = ImageRequest.Builder(context)
            .data(overlayFile)
            .size(renderSize.width, renderSize.height)
            .memoryCacheKey("stroke_overlay_${overlayFile.absolutePath}_$revision")
            .diskCacheKey("stroke_overlay_${overlayFile.absolutePath}_$revision")
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .build()
        AsyncImage(
            model = request,
            contentDescription = null,
            modifier = modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
        // While the file is valid, neither the effect nor the fallback image below is composed.
        return
    }

    LaunchedEffect(
        revision,
        renderSize,
        effectiveMaxPx,
        preview,
        layoutWidthPx,
        layoutHeightPx,
    ) {
        // A cache hit skips both rendering and baking.
        val cached = StrokeLayerBitmapCache.get(revision, renderSize.width, renderSize.height)
        if (cached != null) {
            loaded = cached
        } else {
            // If any effect key changes, the effect restarts and cancels this render.
            val bitmap = withContext(Dispatchers.Default) {
                StrokeLayerBitmapCache.getOrRenderAsync(
                    strokes,
                    revision,
                    layoutWidthPx,
                    layoutHeightPx,
                    density,
                    maxEdgePx,
                    preview,
                )
            }
            loaded = bitmap
            // Persist the rendered strokes as an overlay file so later views can load it directly.
            overlayFile.parentFile?.let { parent ->
                val pageId = overlayFile.name.removeSuffix(".strokes.webp")
                // The page id is the file name without its .strokes.webp suffix; for example,
                // page7.strokes.webp gives page7. A null maxEdgePx bakes at 768.
                StrokeOverlayStore.scheduleBake(
                    parent,
                    pageId,
                    strokes,
                    layoutWidthPx,
                    layoutHeightPx,
                    density,
                    maxEdgePx ?: 768,
                )
            }
        }
    }
    // Nothing is drawn until the first bitmap arrives. Because loaded is not reset when the keys
    // change, the previous bitmap stays visible while a new one renders.
    loaded?.let { img ->
        Image(
            bitmap = img,
            contentDescription = null,
            modifier = modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }
}
