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
import androidx.compose.ui.unit.dp
import com.jalvidor.livenote.component.ImageWithOverlay
import com.jalvidor.livenote.data.LiveNoteModel
import com.jalvidor.livenote.data.Orientation
import com.jalvidor.livenote.ui.theme.PaperShapes

/**
 * Renders one viewer page. Horizontal books map one page to one image; other orientations map
 * pages to odd image slots.
 */
internal class ViewerPageContent(
    private val project: LiveNoteModel,
    private val index: Int,
    private val uris: List<Uri>,
    private val clickImage: (Int) -> Unit,
    private val pageSize: Size,
    private val viewerScale: Float,
    private val density: Float,
    private val strokeCacheMaxEdgePx: Int,
    private val isFlipAnimating: Boolean,
) {
    @Composable
    operator fun invoke() {
        if (project.orientation == Orientation.HORIZONTAL) {
            // Page 0 has no image; page 1 shows image 0, page 2 shows image 1.
            val imageIndex = index - 1
            // Bounds come from uris, but the image is read from project.contentImages, and
            // getOrNull covers a shorter list.
            if (imageIndex < uris.size && imageIndex >= 0) {
                // Remembered, so the same handler is reused until clickImage or imageIndex
                // changes.
                val onImageClick = remember(clickImage, imageIndex) {
                    ImageClickAction(clickImage, imageIndex)
                }
                Box(
                    modifier = Modifier
                        .clip(PaperShapes.pageEnd)
                        .NoEffectClick(onImageClick)
                        .background(Color.White),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // pageSize is in dp and fixes the page box before the flip layer scales the
                    // image.
                    Box(
                        modifier = Modifier.size(width = pageSize.width.dp, height = pageSize.height.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        project.contentImages.getOrNull(imageIndex)?.let { uri ->
                            val flipLayer = remember(viewerScale, pageSize, density) {
                                // Keyed on every value the layer reads, so any change rebuilds it.
                                PageFlipGraphicsLayer(viewerScale, pageSize, density)
                            }
                            ImageWithOverlay(
                                uri = uri,
                                projectId = project.id,
                                modifier = Modifier.graphicsLayer(flipLayer),
                                contentScale = ContentScale.Fit,
                                previewMode = false,
                                contentDescription = stringResource(R.string.image_index, index),
                                aspectRatio = project.aspectRatio,
                                orientation = project.orientation,
                                strokeFastLayerOnly = true,
                                strokeCacheMaxEdgePx = strokeCacheMaxEdgePx,
                                isGraphicsLayerAnimating = isFlipAnimating,
                            )
                        }
                    }
                }
            } else {
                // Keeps the page slot filled when this index has no image.
                Box(modifier = Modifier.fillMaxSize())
            }
        } else {
            // Odd slots only: page 1 uses image 1, page 2 uses image 3, and page 0 gives -1.
            val imageIndex = index * 2 - 1
            // The click handler is attached even when no image is drawn inside.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(PaperShapes.pageEnd)
                    .NoEffectClick(remember(clickImage, imageIndex) { ImageClickAction2(clickImage, imageIndex) })
                    .background(Color.White),
                contentAlignment = Alignment.Center,
            ) {
                // imageIndex > 0 also skips slot 0, leaving page 0 blank and white.
                if (imageIndex < uris.size && imageIndex > 0) {
                    project.contentImages.getOrNull(imageIndex)?.let { uri ->
                        val flipLayer = remember(viewerScale) { ImageFlipGraphicsLayer(viewerScale) }
                        ImageWithOverlay(
                            uri = uri,
                            projectId = project.id,
                            modifier = Modifier.graphicsLayer(flipLayer),
                            contentScale = ContentScale.Fit,
                            previewMode = false,
                            contentDescription = stringResource(R.string.image_index, index),
                            aspectRatio = project.aspectRatio,
                            orientation = project.orientation,
                            strokeFastLayerOnly = true,
                            strokeCacheMaxEdgePx = strokeCacheMaxEdgePx,
                            isGraphicsLayerAnimating = isFlipAnimating,
                        )
                    }
                }
            }
        }
    }
}
