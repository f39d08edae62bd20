/*
 * Draws the two faces of a page-turning viewer leaf from a note's content images.
 * ViewerFlipPageContent picks the back or front class by isBack, builds it from the same values
 * and invokes it at once, so each face is a small object whose constructor fixes what it shows.
 * Both faces map the leaf index to an image index and bounds-check it against uris. They then
 * fetch the image from project.contentImages, so an image is drawn only when both lists reach that
 * index. Horizontal notes and other orientations differ in index mapping, layer transform and how
 * the page box is sized.
 */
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
import androidx.compose.ui.unit.dp
import com.jalvidor.livenote.component.ImageWithOverlay
import com.jalvidor.livenote.data.LiveNoteModel
import com.jalvidor.livenote.data.Orientation
import com.jalvidor.livenote.ui.theme.PaperShapes

/**
 * Renders the back face of one viewer leaf, the left page of the spread that follows it, mirrored
 * because the leaf lies turned over. Horizontal books show the left half of image `index`; other
 * orientations show image `index * 2`.
 */
internal class ViewerBackPageContent(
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
    /**
     * This is called as instance(). Unlike the front class, it is not a function type, so an
     * instance cannot itself be passed as a content lambda.
     */
    @Composable
    operator fun invoke() {
        if (project.orientation == Orientation.HORIZONTAL) {
            // The back of leaf 0 (behind the cover) shows image 0, the back of leaf 1 image 1.
            val imageIndex = index
            // A leaf out of range falls to a bare full-size box with no click handler and no white
            // background; with 3 uris, index 3 lands there.
            if (imageIndex < uris.size && imageIndex >= 0) {
                // Keyed on clickImage and imageIndex, so the same action object survives
                // recomposition and is rebuilt only when either changes.
                val onImageClick = remember(clickImage, imageIndex) {
                    ImageClickAction(clickImage, imageIndex)
                }
                // The outer box clips to the page-end shape and carries the click and the white
                // fill; its size comes from the inner box.
                Box(
                    modifier = Modifier
                        .clip(PaperShapes.pageEnd)
                        .NoEffectClick(onImageClick)
                        .background(Color.White),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // This box is fixed to the page size, with width and height read as dp, and
                    // centers the doubled, shifted image inside the clipped page.
                    Box(
                        modifier = Modifier.size(width = pageSize.width.dp, height = pageSize.height.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // If contentImages is shorter than uris at this index, nothing is drawn
                        // here and the page stays white.
                        project.contentImages.getOrNull(imageIndex)?.let { uri ->
                            val flipLayer = remember(viewerScale, pageSize, density) {
                                // Remembered on all three inputs, so the graphicsLayer block stays
                                // the same instance until the scale, size or density changes.
                                PageFlipGraphicsLayer(viewerScale, pageSize, density)
                            }
                            ImageWithOverlay(
                                photoItem = uri,
                                projectId = project.id,
                                modifier = Modifier.graphicsLayer(flipLayer),
                                contentScale = ContentScale.Fit,
                                enableEdit = false,
                                contentDescription = stringResource(R.string.image_index, index),
                                aspectRatio = project.aspectRatio,
                                orientation = project.orientation,
                                staticStrokeCache = true,
                                strokeCacheMaxEdgePx = strokeCacheMaxEdgePx,
                                strokeCachePreview = isFlipAnimating,
                            )
                        }
                    }
                }
            } else {
                Box(modifier = Modifier.fillMaxSize())
            }
        } else {
            // Even slots only: leaf 0 uses image 0, leaf 1 uses image 2.
            val imageIndex = index * 2
            // Unlike the horizontal branch, this box fills its parent and keeps the click and the
            // white background even when imageIndex is past the end, which leaves a blank white
            // page.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(PaperShapes.pageEnd)
                    .NoEffectClick(remember(clickImage, imageIndex) { ImageClickAction2(clickImage, imageIndex) })
                    .background(Color.White),
                contentAlignment = Alignment.Center,
            ) {
                // With 3 uris, leaf 1 draws image 2 and leaf 2, at index 4, draws nothing inside
                // the white box.
                if (imageIndex < uris.size && imageIndex >= 0) {
                    project.contentImages.getOrNull(imageIndex)?.let { uri ->
                        val flipLayer = remember(viewerScale) { ImageFlipGraphicsLayer(viewerScale) }
                        ImageWithOverlay(
                            photoItem = uri,
                            projectId = project.id,
                            modifier = Modifier.graphicsLayer(flipLayer),
                            contentScale = ContentScale.Fit,
                            enableEdit = false,
                            contentDescription = stringResource(R.string.image_index, index),
                            aspectRatio = project.aspectRatio,
                            orientation = project.orientation,
                            staticStrokeCache = true,
                            strokeCacheMaxEdgePx = strokeCacheMaxEdgePx,
                            strokeCachePreview = isFlipAnimating,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A class implementing a composable function type, so each page can be passed around as a content
 * lambda; constructor values fix what that page shows. It is the front face of a viewer leaf, the
 * right page of a spread: leaf 0's front is the cover, so leaf 1 shows image 0 (horizontal, its
 * right half) or image 1 (two images per spread).
 */
private class ViewerFrontPageContent(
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

    /**
     * Leaf 0 gives imageIdx -1 in both modes, so the cover's front is always the blank box, with
     * no click or background. Only negative or past-the-end indexes return early, so both branches
     * below start from a valid uris position.
     */
    @Composable
    override fun invoke() {
        // Non-horizontal notes advance two images per page.
        val imageIdx = if (project.orientation == Orientation.HORIZONTAL) index - 1 else index * 2 - 1
        // A negative or past-the-end index renders only a blank box of page size (e.g. page 4 of a
        // two-per-page note with 6 uris gives imageIdx 7).
        if (imageIdx >= uris.size || imageIdx < 0) {
            // Empty placeholder with the page's size.
            Box(
                modifier = Modifier.size(Dp(pageSize.width), Dp(pageSize.height)),
                contentAlignment = Alignment.TopStart,
            ) {
            }
            return
        }
        // Both branches build the same clipped, clickable white box; they differ only in the
        // graphics layer applied to the image.
        if (project.orientation == Orientation.HORIZONTAL) {
            // The click lambda is remembered on clickImage and imageIdx and reports the image
            // index, not the leaf index; for example, horizontal leaf 2 reports 1.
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
                // getOrNull leaves a white page when contentImages is shorter than uris here.
                project.contentImages.getOrNull(imageIdx)?.let { uri ->
                    ImageWithOverlay(
                        uri,
                        project.id,
                        Modifier.graphicsLayer(
                            remember(viewerScale, pageSize, density) {
                                // Keyed on the same three inputs as the PageFlipGraphicsLayer of
                                // the horizontal back face.
                                PageGraphicsLayer(viewerScale, pageSize, density)
                            }
                        ),
                        ContentScale.Fit,
                        false,
                        contentDescription = stringResource(R.string.image_index, index),
                        aspectRatio = project.aspectRatio,
                        orientation = project.orientation,
                        staticStrokeCache = true,
                        strokeCacheMaxEdgePx = strokeCacheMaxEdgePx,
                        strokeCachePreview = isFlipAnimating,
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
                                    // Only viewerScale keys this layer, just as it keys
                                    // ImageFlipGraphicsLayer on the non-horizontal back face.
                                    ViewerGraphicsScale(viewerScale)
                                }
                            ),
                            ContentScale.Fit,
                            false,
                            contentDescription = stringResource(R.string.image_index, index),
                            aspectRatio = project.aspectRatio,
                            orientation = project.orientation,
                            staticStrokeCache = true,
                            strokeCacheMaxEdgePx = strokeCacheMaxEdgePx,
                            strokeCachePreview = isFlipAnimating,
                        )
                    }
                }
            }
        }
    }
}

/**
 * One face of viewer leaf [index]: the front is the right page of a spread, the back the left page
 * of the spread after it.
 */
@Composable
internal fun ViewerFlipPageContent(
    project: LiveNoteModel,
    index: Int,
    uris: List<Uri>,
    clickImage: (Int) -> Unit,
    pageSize: Size,
    viewerScale: Float,
    density: Float,
    strokeCacheMaxEdgePx: Int,
    isFlipAnimating: Boolean,
    isBack: Boolean,
) {
    // The two constructors order pageSize and clickImage differently; since their types differ, a
    // swapped pair fails to compile instead of misbehaving.
    if (isBack) {
        // A new instance is built on each recomposition of this function; the remember calls
        // inside still keep their values, because they sit at the same call position each time.
        ViewerBackPageContent(
            project, index, uris, clickImage, pageSize, viewerScale, density, strokeCacheMaxEdgePx, isFlipAnimating,
        )()
    } else {
        ViewerFrontPageContent(
            project, index, uris, pageSize, clickImage, viewerScale, density, strokeCacheMaxEdgePx, isFlipAnimating,
        )()
    }
}
