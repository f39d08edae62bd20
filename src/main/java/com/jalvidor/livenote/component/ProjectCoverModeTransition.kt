/*
 * Animates project covers between a horizontal pager (progress 0) and a reorderable grid (progress
 * 1) whenever the display mode changes. While the grid is shown, a snapshot flow keeps its latest
 * scroll position. On a mode switch, that position and the pager's page and offset are frozen into
 * a CoverLayoutSnapshot, so both end layouts stay fixed while a spring drives the shared
 * Animatable. During the animation, each cover face and its labels are drawn in a clipped Box at
 * bounds interpolated between their carousel and grid places, with row-by-row alpha. Once progress
 * settles on its target, the real grid or carousel is composed instead, and the page indicator
 * fades as progress moves toward the grid.
 */
package com.jalvidor.livenote.component

import android.content.res.Configuration
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jalvidor.livenote.data.DisplayMode
import com.jalvidor.livenote.data.LiveNoteModel
import org.burnoutcrew.reorderable.ReorderableLazyGridState
import org.burnoutcrew.reorderable.detectReorderAfterLongPress
import org.burnoutcrew.reorderable.reorderable
import kotlin.math.abs

@Composable
fun ProjectCoverModeTransition(
    projects: List<LiveNoteModel>,
    displayMode: DisplayMode,
    showBackgroundPicker: Boolean,
    reorderState: ReorderableLazyGridState,
    callbacks: ProjectCoverCallbacks,
    shouldScrollToNewProject: Boolean,
    modifier: Modifier = Modifier
) {
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    val density = LocalDensity.current
    val minCardWidth: Dp = CoverGridLayout.minCellSize(showBackgroundPicker)
    val (gridWidth, gridHeight) = CoverGridLayout.cardSize(showBackgroundPicker)
    // These carousel sizes come from the screen size in dp, not from the container, and they are
    // used only to place covers during the transition.
    val widthDp: Dp = ProjectCoverLayout.carouselCoverWidthDp(
        configuration.screenWidthDp,
        configuration.screenHeightDp
    ).dp
    val sidePadding: Dp = ProjectCoverLayout.carouselSidePaddingDp(
        configuration.screenWidthDp,
        configuration.screenHeightDp
    ).dp
    val maxCoverHeight: Dp = ProjectCoverLayout.carouselMaxCoverHeightDp(
        configuration.screenHeightDp,
        isLandscape,
        configuration.screenWidthDp
    ).dp

    // Saveable state, so the carousel page survives recreation of the composition, such as a
    // rotation.
    var savedCarouselPage by rememberSaveable { mutableIntStateOf(0) }
    // Clamps a stale saved page to the current list, for example saved 5 with three projects gives
    // 2; with an empty list lastIndex is -1, so the upper bound is raised to 0 and the page is 0.
    val initialCarouselPage = savedCarouselPage.coerceIn(0, (projects.lastIndex).coerceAtLeast(0))
    // The page count never drops below 1, so the pager still has a page when there are no
    // projects.
    val pagerState = rememberPagerState(
        initialPage = initialCarouselPage,
        pageCount = { projects.size.coerceAtLeast(1) }
    )
    // Plain remember, not saveable: the frozen layout only matters for an animation in progress.
    var layoutSnapshot by remember { mutableStateOf(CoverLayoutSnapshot.initial(initialCarouselPage)) }
    var gridFreeze by remember { mutableStateOf(GridScrollFreeze()) }
    var previousDisplayMode by remember { mutableStateOf(displayMode) }

    // The grid scroll state belongs to the reorder state, so the recorded position is the one the
    // reorderable grid really uses.
    val gridState: LazyGridState = reorderState.gridState

    // While the grid is shown, keep track of its scroll position for the next mode switch.
    LaunchedEffect(displayMode, gridState) {
        // The collection is cancelled when the mode leaves LIST, so gridFreeze keeps the last grid
        // position seen before the switch, which is what the capture below reads.
        if (displayMode != DisplayMode.LIST) return@LaunchedEffect
        snapshotFlow {
            GridScrollFreeze(
                gridState.firstVisibleItemIndex,
                gridState.firstVisibleItemScrollOffset,
                with(density) { gridHeight.roundToPx() }
            )
        }.collect { gridFreeze = it }
    }

    // This check runs during composition rather than in an effect, so the snapshot is taken in the
    // same pass that first sees the new mode, before any animated frame is drawn from it.
    if (previousDisplayMode != displayMode) {
        // True whenever either side of the switch is LIST, for example LIST to HORIZONTAL; false
        // only between two non-LIST modes.
        val isCarouselTransition = previousDisplayMode == DisplayMode.LIST || displayMode == DisplayMode.LIST
        layoutSnapshot = CoverLayoutSnapshot.captureOnModeSwitch(
            pagerState,
            gridFreeze,
            projects.lastIndex,
            density,
            isCarouselTransition,
            gridState.layoutInfo.beforeContentPadding
        )
        // Updating the previous mode makes the capture happen once per switch, not on every
        // recomposition.
        previousDisplayMode = displayMode
    }

    // Saves the page the user settled on, clamped to a valid index, and skips saving while the
    // list is empty.
    LaunchedEffect(pagerState.currentPage, projects.size) {
        if (projects.isNotEmpty()) {
            savedCarouselPage = pagerState.currentPage.coerceIn(0, projects.lastIndex)
        }
    }

    // When projects are removed past the saved page, the page is pulled back and the pager is
    // moved. For example, page 4 of 5 with two projects deleted gives page 2.
    LaunchedEffect(projects.size) {
        if (projects.isNotEmpty() && savedCarouselPage >= projects.size) {
            savedCarouselPage = projects.lastIndex
            pagerState.scrollToPage(savedCarouselPage)
        }
    }

    var isAnimating by remember { mutableStateOf(false) }
    var transitioningToGrid by remember { mutableStateOf(displayMode == DisplayMode.LIST) }
    // Starts at the end value of the current mode, so the first composition shows the static
    // layout without animating.
    val animationProgress = remember {
        Animatable(if (displayMode == DisplayMode.LIST) 1f else 0f)
    }

    // If the mode changes again mid-animation, this effect is cancelled inside animateTo, so the
    // reset of isAnimating is skipped and the restarted effect continues from the current value.
    LaunchedEffect(displayMode) {
        val targetProgress = if (displayMode == DisplayMode.LIST) 1f else 0f
        // Set before animating, so waveAlpha takes the branch for the new direction from the first
        // frame.
        transitioningToGrid = displayMode == DisplayMode.LIST
        if (animationProgress.value != targetProgress) {
            isAnimating = true
            animationProgress.animateTo(
                targetValue = targetProgress,
                animationSpec = modeTransitionSpring
            )
            isAnimating = false
        }
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val containerWidth = maxWidth
        val containerHeight = maxHeight
        val gridColumnCount = CoverGridLayout.columnCount(containerWidth, minCardWidth)
        val gridItemHeightPx = layoutSnapshot.gridItemHeightPxOrFallback(gridHeight, density)
        val progress = animationProgress.value
        val targetProgress = if (displayMode == DisplayMode.LIST) 1f else 0f

        // Static content is shown only when nothing is animating and progress is within 0.001 of
        // the target, for example 0.9995 against 1; otherwise the interpolated layer is drawn.
        if (!isAnimating && !(abs(progress - targetProgress) > 0.001f)) {
            when (displayMode) {
                DisplayMode.LIST -> {
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(minCardWidth),
                        modifier = Modifier
                            .fillMaxSize()
                            .reorderable(reorderState)
                            .detectReorderAfterLongPress(reorderState),
                        state = reorderState.gridState,
                        contentPadding = PaddingValues(CoverGridLayout.contentPadding),
                        verticalArrangement = Arrangement.spacedBy(CoverGridLayout.verticalSpacing),
                        horizontalArrangement = Arrangement.spacedBy(CoverGridLayout.horizontalSpacing)
                    ) {
                        // ProjectGridItems returns a grid-scope builder, which is applied to this
                        // grid's scope.
                        ProjectGridItems(projects, reorderState, showBackgroundPicker, callbacks)(this)
                    }
                }

                DisplayMode.HORIZONTAL -> {
                    LiveNoteProjectCarousel(
                        projects,
                        pagerState,
                        callbacks.onOpenProject,
                        callbacks.onDelete,
                        ProjectIdSelectHandler(projects, callbacks),
                        callbacks.onExportPdf,
                        callbacks.onExportNote,
                        shouldScrollToNewProject
                    )
                }

                else -> Unit
            }
        } else {
            // Every cover and its labels are placed between their carousel and grid positions.
            Box(modifier = Modifier.fillMaxSize().clipToBounds()) {
                // Every bound below uses the frozen snapshot values rather than live pager or grid
                // state, so both ends of the path stay still while progress moves.
                projects.forEachIndexed { index, project ->
                    val carouselCardBounds = CoverFaceLayoutMetrics.carouselProjectCardBounds(
                        project,
                        index,
                        layoutSnapshot.carouselPage,
                        layoutSnapshot.carouselPageOffsetFraction,
                        containerWidth,
                        containerHeight,
                        widthDp,
                        sidePadding,
                        maxCoverHeight,
                        isLandscape
                    )
                    // The grid place is computed from the captured scroll position and item
                    // height, so covers land where the grid will draw them at that scroll.
                    val placement = CoverGridLayout.gridCardPlacementOnScreen(
                        index,
                        containerWidth,
                        gridWidth,
                        gridHeight,
                        minCardWidth,
                        gridItemHeightPx,
                        layoutSnapshot,
                        density
                    )
                    val gridCardBounds = CoverFaceLayoutMetrics.gridProjectCardBounds(placement)
                    // Progress is not clamped, and the underdamped spring can push it a little
                    // past 0 or 1, so face bounds briefly extrapolate beyond both end positions.
                    val faceBounds = lerpBounds(
                        CoverFaceLayoutMetrics.carouselCoverFaceBounds(
                            project,
                            index,
                            layoutSnapshot.carouselPage,
                            layoutSnapshot.carouselPageOffsetFraction,
                            containerWidth,
                            containerHeight,
                            widthDp,
                            sidePadding,
                            maxCoverHeight,
                            isLandscape
                        ),
                        CoverFaceLayoutMetrics.gridCoverFaceBounds(project, gridCardBounds),
                        progress
                    )
                    // Labels follow the card bounds rather than the face bounds and are never
                    // scaled or rotated.
                    val labelBounds = lerpLabelBounds(
                        CoverFaceLayoutMetrics.projectCardLabelBounds(carouselCardBounds),
                        CoverFaceLayoutMetrics.projectCardLabelBounds(gridCardBounds),
                        progress
                    )
                    val itemAlpha = waveAlpha(
                        progress,
                        index,
                        layoutSnapshot.carouselPage,
                        layoutSnapshot.carouselPageOffsetFraction,
                        gridColumnCount,
                        transitioningToGrid
                    )
                    // Positions are converted to pixels for graphicsLayer translation, which moves
                    // each item without changing its layout; only width and height are set through
                    // layout modifiers.
                    val faceX = with(density) { faceBounds.x.toPx() }
                    val faceY = with(density) { faceBounds.y.toPx() }
                    val labelX = with(density) { labelBounds.x.toPx() }
                    val labelY = with(density) { labelBounds.y.toPx() }

                    Box(
                        modifier = Modifier
                            .graphicsLayer {
                                translationX = faceX
                                translationY = faceY
                                // The face's own interpolated alpha is multiplied by the per-item
                                // wave alpha.
                                alpha = faceBounds.alpha * itemAlpha
                            }
                            .width(faceBounds.width)
                            .height(faceBounds.height)
                    ) {
                        // The moving copies are drawn non-interactive, so they take no taps during
                        // the animation.
                        LiveNoteCoverFace(
                            project,
                            Modifier.fillMaxSize(),
                            faceBounds.scale,
                            faceBounds.rotationY,
                            interactive = false
                        )
                    }

                    Box(
                        modifier = Modifier
                            .graphicsLayer {
                                translationX = labelX
                                translationY = labelY
                                alpha = labelBounds.alpha * itemAlpha
                            }
                            .width(labelBounds.width)
                            .height(labelBounds.height)
                    ) {
                        LiveNoteProjectCardLabels(project, Modifier.fillMaxSize())
                    }
                }
            }
        }

        // The indicator is only drawn when there is more than one page to show.
        if (projects.size > 1) {
            val gridFraction = progress.coerceIn(0f, 1f)
            val carouselFraction = 1f - gridFraction
            // Kept while any carousel share remains or an animation runs; at progress 0.5 it has
            // alpha 0.5 and is shifted down by 12dp.
            if (carouselFraction > 0.001f || isAnimating) {
                val bottomPadding = (if (isLandscape) 8 else 20).dp
                // Clamped, because the pager's page can lag behind a shrunken list.
                val currentPage = pagerState.currentPage.coerceIn(0, projects.lastIndex)
                CarouselPageIndicator(
                    projects.size,
                    currentPage,
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = bottomPadding)
                        .graphicsLayer {
                            alpha = carouselFraction
                            translationY = with(density) { gridFraction * 24.dp.toPx() }
                        }
                )
            }
        }
    }
}

/**
 * A damping ratio below 1 lets the progress overshoot slightly before settling, which the
 * unclamped lerps pass on to the cover bounds.
 */
private val modeTransitionSpring: SpringSpec<Float> = spring(
    dampingRatio = 0.78f,
    stiffness = 320f
)

/**
 * Unclamped linear interpolation: a fraction outside 0 to 1 extrapolates past start or stop.
 */
private fun lerp(start: Float, stop: Float, fraction: Float): Float {
    return start + (stop - start) * fraction
}

/**
 * Same formula for Dp values, so widths, heights and offsets interpolate the same way as the
 * floats.
 */
private fun lerp(start: Dp, stop: Dp, fraction: Float): Dp {
    return start + (stop - start) * fraction
}

/**
 * All seven fields use one fraction, so position, size, scale, rotation and alpha move together.
 */
private fun lerpBounds(
    from: CoverFaceBounds,
    to: CoverFaceBounds,
    fraction: Float
): CoverFaceBounds {
    return CoverFaceBounds(
        x = lerp(from.x, to.x, fraction),
        y = lerp(from.y, to.y, fraction),
        width = lerp(from.width, to.width, fraction),
        height = lerp(from.height, to.height, fraction),
        scale = lerp(from.scale, to.scale, fraction),
        rotationY = lerp(from.rotationY, to.rotationY, fraction),
        alpha = lerp(from.alpha, to.alpha, fraction)
    )
}

/**
 * Labels keep scale 1 and no rotation at every fraction; only position, size and alpha change.
 */
private fun lerpLabelBounds(
    from: CoverFaceBounds,
    to: CoverFaceBounds,
    fraction: Float
): CoverFaceBounds {
    return CoverFaceBounds(
        x = lerp(from.x, to.x, fraction),
        y = lerp(from.y, to.y, fraction),
        width = lerp(from.width, to.width, fraction),
        height = lerp(from.height, to.height, fraction),
        scale = 1f,
        rotationY = 0f,
        alpha = lerp(from.alpha, to.alpha, fraction)
    )
}

/**
 * Items next to the current carousel page stay fully visible; towards the grid the others
 * fade in row by row, towards the carousel they fade down to 0.35.
 */
private fun waveAlpha(
    progress: Float,
    itemIndex: Int,
    carouselPage: Int,
    pageOffsetFraction: Float,
    gridColumnCount: Int,
    toGrid: Boolean
): Float {
    // Distance in pages from the frozen scroll position, counting the partial offset. For example,
    // page 2 with offset 0.3 puts item 3 at 0.7, so it stays fully visible.
    val pageDistance = abs(itemIndex - carouselPage - pageOffsetFraction)
    if (toGrid) {
        if (pageDistance <= 1f) return 1f
        // A column count of 0 is guarded, so the code never divides by zero and all items are
        // treated as row 0.
        val row = if (gridColumnCount > 0) itemIndex / gridColumnCount else 0
        val col = if (gridColumnCount > 0) itemIndex % gridColumnCount else itemIndex
        // Each row adds 48 and each column 36 to the delay, on a 480 scale. With three columns,
        // item 7 is row 2, column 1, so the delay is 0.275, and at progress 0.6 its alpha is 0.325
        // / 0.725, about 0.45.
        val delay = (row * 48 + col * 36) / 480f
        // The floor of 0.01 keeps the divisor positive once the delay reaches 1, which happens
        // from row 10 with column 0.
        return ((progress - delay) / (1f - delay).coerceAtLeast(0.01f))
            .coerceIn(0f, 1f)
    }
    // Items within one page of the frozen position stay fully visible in this direction as well.
    if (pageDistance <= 1f) return 1f
    // Progress runs from 1 down to 0 on this path, so alpha starts at 1 and fades down to 0.35 as
    // the carousel is reached.
    return lerp(0.35f, 1f, progress)
}
