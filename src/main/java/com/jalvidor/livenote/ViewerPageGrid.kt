/*
 * Shows a project's pages as an adaptive grid of thumbnails that can be reordered by long-press
 * dragging or, in delete mode, tapped to toggle selection. ViewerPageGrid copies the file names
 * from project.photoFiles into a local list, rearranges that list live while a drag is in
 * progress, and reports the final order through onReorderPhotos only when the drag ends. Each cell
 * is a ViewerPageGridTile, which chooses its scale, elevation and outline from the delete mode,
 * the selection and the drag state. The tile draws its page through ViewerGridPageThumbnail, which
 * renders the page at its standard content size and shrinks it to fit the cell.
 */
package com.jalvidor.livenote

import android.content.res.Configuration
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jalvidor.livenote.component.ImageWithOverlay
import com.jalvidor.livenote.data.LiveNoteModel
import com.jalvidor.livenote.data.Orientation
import com.jalvidor.livenote.data.PhotoItem
import com.jalvidor.livenote.data.calculateStandardContentSize
import com.jalvidor.livenote.handwriting.StrokeLayerBitmapCache
import com.jalvidor.livenote.ui.theme.PaperPalette
import org.burnoutcrew.reorderable.ReorderableItem
import org.burnoutcrew.reorderable.detectReorderAfterLongPress
import org.burnoutcrew.reorderable.rememberReorderableLazyGridState
import org.burnoutcrew.reorderable.reorderable

/**
 * Renders one page with editing disabled, laid out at the project's standard content size and then
 * scaled uniformly so the whole page fits the constraints it is given.
 */
@Composable
private fun ViewerGridPageThumbnail(
    item: PhotoItem,
    projectId: String,
    aspectRatio: Float,
    orientation: Orientation,
    modifier: Modifier = Modifier
) {
    val baseSize = calculateStandardContentSize(aspectRatio, orientation)
    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // The smaller of the two ratios is used so that neither side overflows. For example, a
        // 100×150 cell with a 200×250 base gives min(0.5, 0.6) = 0.5.
        val fitScale = minOf(
            maxWidth.value / baseSize.width,
            maxHeight.value / baseSize.height
        )

        ImageWithOverlay(
            photoItem = item,
            projectId = projectId,
            // Scale the standard-size page down so it fits the cell
            modifier = Modifier.graphicsLayer {
                // The graphicsLayer scale changes only drawing, not measurement, and it scales
                // around the layer's centre by default, which keeps the scaled page centred in the
                // Box.
                scaleX = fitScale
                scaleY = fitScale
            },
            contentScale = ContentScale.Fit,
            enableEdit = false,
            aspectRatio = aspectRatio,
            orientation = orientation,
            staticStrokeCache = true,
            strokeCacheMaxEdgePx = StrokeLayerBitmapCache.gridMaxEdgePx()
        )
    }
}


/**
 * Draws the page grid for a project. Callers own the selection (selectedFileNames,
 * onToggleSelection) and the persisted order (onReorderPhotos); this composable holds only the
 * working order used during drags.
 */
@Composable
fun ViewerPageGrid(
    project: LiveNoteModel,
    isDeleteMode: Boolean,
    selectedFileNames: Set<String>,
    onToggleSelection: (String) -> Unit,
    onOpenPhoto: (String) -> Unit,
    onReorderPhotos: (List<String>) -> Unit,
    paper: PaperPalette,
    modifier: Modifier = Modifier
) {
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    val context = LocalContext.current
    // The list is keyed on project.id, so switching projects starts from an empty list, while
    // recompositions for the same project keep any order that is mid-drag.
    val reorderPhotos = remember(project.id) { mutableStateListOf<String>() }
    val standardGridSize = calculateStandardContentSize(project.aspectRatio, project.orientation)
    // This is the page's width-to-height ratio, for example 300×400 gives 0.75. The tiles use it
    // so each cell has the page's shape.
    val thumbnailAspectRatio = standardGridSize.width / standardGridSize.height
    // The effect re-runs whenever photoFiles changes. distinct() drops repeated names because the
    // lazy grid requires unique item keys, so [a, b, a] becomes [a, b]. The list is replaced only
    // when it differs, which avoids clearing an order that already matches.
    LaunchedEffect(project.photoFiles) {
        val sourcePhotos = project.photoFiles.distinct()
        if (reorderPhotos.toList() != sourcePhotos) {
            reorderPhotos.clear()
            reorderPhotos.addAll(sourcePhotos)
        }
    }

    // The effect runs after composition, so the placeholder shows whenever the local list is
    // empty. The early return means the grid and reorder state below exist only while there are
    // pages.
    if (reorderPhotos.isEmpty()) {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "暂无页面",
                color = paper.textSecondary
            )
        }
        return
    }

    val gridState = rememberLazyGridState()
    // The reorder state is remembered once, so its lambdas read the current mode through this.
    val deleteModeNow by rememberUpdatedState(isDeleteMode)
    // The from and to indices are grid item indices, which match list positions because the grid
    // holds only reorderPhotos. For example, moving 0 to 2 in [a, b, c] removes a, leaving [b, c],
    // then inserts it at 2, giving [b, c, a].
    val reorderableState = rememberReorderableLazyGridState(
        onMove = { from, to ->
            if (!deleteModeNow) {
                reorderPhotos.add(to.index, reorderPhotos.removeAt(from.index))
            }
        },
        onDragEnd = { _, _ ->
            if (!deleteModeNow) {
                // The order is published once per drag, not on every intermediate move.
                onReorderPhotos(reorderPhotos.toList())
            }
        },
        gridState = gridState
    )

    // Adaptive columns fit as many columns as allow each at least this width. Vertical pages get a
    // narrower minimum, so more columns fit.
    val minCardWidth = if (project.orientation == Orientation.VERTICAL) 80.dp else 120.dp
    val gridSpacing = 12.dp
    val itemSpacing = 12.dp
    val cellPadding = if (isDeleteMode) 8.dp else 4.dp
    val cornerRadius = if (isDeleteMode) 12.dp else 6.dp
    val thumbnailSubtleBg = paper.textSecondary.copy(alpha = 0.22f)

    // The reorder gestures are attached only outside delete mode, and the callbacks above also
    // check deleteModeNow, so a mode switch during a drag changes nothing.
    LazyVerticalGrid(
        modifier = modifier
            .fillMaxSize()
            .then(
                if (isDeleteMode) {
                    Modifier
                } else {
                    Modifier
                        .reorderable(reorderableState)
                        .detectReorderAfterLongPress(reorderableState)
                }
            ),
        columns = GridCells.Adaptive(minSize = minCardWidth),
        state = reorderableState.gridState,
        contentPadding = PaddingValues(
            start = 20.dp,
            top = if (isLandscape) 4.dp else 8.dp,
            end = 20.dp,
            bottom = if (isLandscape) 4.dp else 8.dp
        ),
        verticalArrangement = Arrangement.spacedBy(itemSpacing),
        horizontalArrangement = Arrangement.spacedBy(gridSpacing)
    ) {
        // The item key and the ReorderableItem key must be identical so the library can match the
        // dragged item. Prefixing the project id keeps keys distinct between projects.
        items(
            items = reorderPhotos,
            key = { fileName -> "${project.id}/$fileName" }
        ) { fileName ->
            val isSelected = fileName in selectedFileNames
            ReorderableItem(
                state = reorderableState,
                key = "${project.id}/$fileName",
                defaultDraggingModifier = Modifier
            ) { dragging ->
                ViewerPageGridTile(
                    tileAspect = thumbnailAspectRatio,
                    cornerRadius = cornerRadius,
                    isDeleteMode = isDeleteMode,
                    tileBackground = thumbnailSubtleBg,
                    onToggleSelection = onToggleSelection,
                    fileName = fileName,
                    onOpenPhoto = onOpenPhoto,
                    innerPadding = cellPadding,
                    selected = isSelected,
                    item = project.getPhotoItem(fileName),
                    project = project,
                    paper = paper,
                    dragging = dragging
                )
            }
        }
    }
}

/**
 * One page tile of [ViewerPageGrid]: a tap toggles the selection in delete mode and opens the page
 * otherwise; [dragging] lifts the tile while it is being reordered.
 */
@Composable
internal fun ViewerPageGridTile(
    tileAspect: Float,
    cornerRadius: Dp,
    isDeleteMode: Boolean,
    tileBackground: Color,
    onToggleSelection: (String) -> Unit,
    fileName: String,
    onOpenPhoto: (String) -> Unit,
    innerPadding: Dp,
    selected: Boolean,
    item: PhotoItem?,
    project: LiveNoteModel,
    imageUri: Uri? = null,
    paper: PaperPalette,
    dragging: Boolean = false
) {
    // Selection affects the look only in delete mode, and dragging affects it only outside delete
    // mode, so the two states never combine.
    val hasDeleteSelection = isDeleteMode && selected
    // A selected tile shrinks slightly to 0.96, and a tile being dragged grows to 1.07 and rises
    // highest so it sits above its neighbours.
    val scale = when {
        hasDeleteSelection -> 0.96f
        !isDeleteMode && dragging -> 1.07f
        else -> 1f
    }
    val elevation = when {
        hasDeleteSelection -> 16.dp
        !isDeleteMode && dragging -> 24.dp
        else -> 3.dp
    }
    val outlineColor = when {
        !isDeleteMode && dragging -> Color(0xFF2196F3)
        hasDeleteSelection -> Color(0xFFFF5722).copy(alpha = 0.45f)
        else -> Color.Transparent
    }

    // Scaling through graphicsLayer leaves the layout size unchanged, so neighbouring tiles do not
    // shift while a tile grows or shrinks.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            },
        shape = RoundedCornerShape(cornerRadius),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
        border = if (!isDeleteMode && dragging) {
            BorderStroke(width = 1.6.dp, color = outlineColor)
        } else {
            null
        },
        elevation = CardDefaults.cardElevation(defaultElevation = elevation),
        onClick = {
            if (isDeleteMode) {
                onToggleSelection(fileName)
            } else {
                onOpenPhoto(fileName)
            }
        }
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = if (isDeleteMode) tileBackground else Color.Black.copy(alpha = 0.006f),
                    shape = RoundedCornerShape(cornerRadius)
                )
                .padding(innerPadding)
                .aspectRatio(tileAspect)
        ) {
            ViewerGridPageThumbnail(
                item = item ?: PhotoItem(fileName),
                projectId = project.id,
                aspectRatio = project.aspectRatio,
                orientation = project.orientation,
                modifier = Modifier.matchParentSize()
            )

            // The indicator is a 24dp circle, because the 999dp corner radius is clamped to half
            // the size. When selected, an orange ring surrounds a white centre inset by 3dp. When
            // not selected, the circle is a plain translucent white disc with a transparent
            // centre.
            if (isDeleteMode) {
                val checkboxTint = if (selected) Color(0xFFFF5722) else Color.White.copy(alpha = 0.9f)
                val checkboxBorder = if (selected) Color(0xFFFF5722) else Color.White.copy(alpha = 0.9f)
                val checkboxInner = if (selected) Color.White else Color.Transparent
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .size(24.dp)
                        .background(
                            color = checkboxTint,
                            shape = RoundedCornerShape(999.dp)
                        )
                        .border(
                            BorderStroke(1.dp, checkboxBorder),
                            RoundedCornerShape(999.dp)
                        )
                        .padding(3.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .background(
                                color = checkboxInner,
                                shape = RoundedCornerShape(999.dp)
                            )
                    )
                }
            }
        }
    }
}
