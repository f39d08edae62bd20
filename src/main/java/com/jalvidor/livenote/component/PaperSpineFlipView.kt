/*
 * Builds a paged flip view by passing fixed spine settings to EdgeCurlFlipLayer: a visible page
 * radius of 2 and the spine back and forward radius constants. Every caller argument goes through
 * as given, except onScrollProgress. That callback is wrapped so each reported progress is also
 * kept in local state.
 */
package com.jalvidor.livenote.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import com.jalvidor.livenote.ui.theme.PaperColors

/**
 * Thin wrapper over EdgeCurlFlipLayer in spine mode: flipMaxFixDegree, the views, the controlled
 * state, page taps and the edge and spine colours pass through unchanged.
 */
@Composable
fun PaperSpineFlipView(
    pageCount: Int,
    pageSize: Size,
    flipMaxFixDegree: Float = flipMaxFixDegreeStandard,
    stackRevealSpacingDp: Float = PAPER_SPINE_STACK_SPACING_DP,
    frontView: @Composable (pageIndex: Int) -> Unit,
    backView: @Composable (pageIndex: Int) -> Unit,
    emptyView: @Composable () -> Unit,
    onClick: (pageIndex: Int) -> Unit,
    controlledProgress: Float? = null,
    controlledBasePage: Int = 0,
    onPageChange: (pageIndex: Int) -> Unit = {},
    onScrollProgress: (progress: Float) -> Unit = {},
    onScrollInProgress: (inProgress: Boolean) -> Unit = {},
    edgeColor: Color = PaperColors.PageEdge,
    spineColor: Color = PaperColors.Spine
) {
    // Keyed on pageCount, so a new page count drops the old state and starts again at 0f. Until
    // the layer reports progress, it stays at that value.
    val currentScrollProgress = remember(pageCount) { mutableFloatStateOf(0f) }

    // The wrapped onScrollProgress first stores the value and then calls the caller's callback
    // with it unchanged, so both always see the same number.
    EdgeCurlFlipLayer(
        pageCount = pageCount,
        pageSize = pageSize,
        visiblePageRadius = 2,
        flipMaxFixDegree = flipMaxFixDegree,
        flipExpandMaxBackRadius = PAPER_SPINE_FLIP_MAX_BACK_RADIUS,
        forwardRadius = PAPER_SPINE_FORWARD_RADIUS,
        stackRevealSpacingDp = stackRevealSpacingDp,
        frontView = frontView,
        backView = backView,
        emptyView = emptyView,
        controlledProgress = controlledProgress,
        controlledBasePage = controlledBasePage,
        onPageChange = onPageChange,
        onScrollProgress = { progress ->
            currentScrollProgress.floatValue = progress
            onScrollProgress(progress)
        },
        onScrollInProgress = onScrollInProgress,
        onClick = onClick,
        edgeColor = edgeColor,
        spineColor = spineColor,
    )
}
