package com.jalvidor.livenote

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import com.jalvidor.livenote.component.ImageWithOverlay
import com.jalvidor.livenote.data.LiveNoteModel
import com.jalvidor.livenote.data.Orientation
import com.jalvidor.livenote.ui.theme.PaperShapes

/**
 * A class implementing a composable function type, so each page can be passed around as a content
 * lambda; constructor values fix what that page shows.
 */
private class ViewerPageContent(
    private val project: LiveNoteModel,
    private val index: Int,
    private val uris: List<Uri>,
    private val pageSize: Size,
    private val clickImage: (Int) -> Unit,
    private val viewerScale: Float,
    private val density: Float,
    private val strokeCacheMaxEdgePx: Int,
    private val isFlipAnimating: Boolean,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Non-horizontal notes advance two images per page.
        val imageIdx = if (project.orientation == Orientation.HORIZONTAL) index else index * 2
        // A negative or past-the-end index renders only a blank box of page size (e.g. page 3 of a
        // two-per-page note with 6 uris gives imageIdx 6).
        if (imageIdx >= uris.size || imageIdx < 0) {
            // Empty placeholder with the page's size.
            Box(
                modifier = Modifier.size(Dp(pageSize.width), Dp(pageSize.height)),
                contentAlignment = Alignment.TopStart,
            ) {
            }
            // No white background or click handler is set up for such a page.
            return
        }
        if (project.orientation == Orientation.HORIZONTAL) {
            // The click lambda is keyed on clickImage and imageIdx, so it is rebuilt only when
            // either changes; it reports the image index, not the page index.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(PaperShapes.pageEnd)
                    .NoEffectClick(
                        remember(clickImage, imageIdx) { { clickImage(imageIdx) } }
                    )
                    .background(Color.White),
                contentAlignment = Alignment.Center
            ) {
                // The bounds check used uris, but the image comes from contentImages; getOrNull
                // leaves the white page empty if that list is shorter.
                project.contentImages.getOrNull(imageIdx)?.let { uri ->
                    ImageWithOverlay(
                        uri,
                        project.id,
                        Modifier.graphicsLayer(
                            remember(viewerScale, pageSize, density) {
                                // This layer depends on scale, page size and density, so all three
                                // key the cache.
                                ViewerGraphicsLayer(viewerScale, pageSize, density)
                            }
                        ),
                        ContentScale.Fit,
                        false,
                        contentDescription = stringResource(R.string.image_index, index),
                        aspectRatio = project.aspectRatio,
                        orientation = project.orientation,
                        noCache = true,
                        strokeCacheMaxEdgePx = strokeCacheMaxEdgePx,
                        showCropFrame = isFlipAnimating,
                    )
                }
            }
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(PaperShapes.pageEnd)
                    .NoEffectClick(
                        remember(clickImage, imageIdx) { { clickImage(imageIdx) } }
                    )
                    .background(Color.White),
                contentAlignment = Alignment.Center
            ) {
                if (imageIdx < uris.size && imageIdx >= 0) {
                    project.contentImages.getOrNull(imageIdx)?.let { uri ->
                        ImageWithOverlay(
                            uri,
                            project.id,
                            Modifier.graphicsLayer(
                                remember(viewerScale) {
                                    // Only scale feeds this layer, so it alone keys the cache.
                                    ViewerScaleGraphicsLayer(viewerScale)
                                }
                            ),
                            ContentScale.Fit,
                            false,
                            contentDescription = stringResource(R.string.image_index, index),
                            aspectRatio = project.aspectRatio,
                            orientation = project.orientation,
                            noCache = true,
                            strokeCacheMaxEdgePx = strokeCacheMaxEdgePx,
                            showCropFrame = isFlipAnimating,
                        )
                    }
                }
            }
        }
    }
}
