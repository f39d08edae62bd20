/*
 * Picks a page-flip renderer from the requested PageFlipStyle and hands it the caller's page
 * count, page size, page content and callbacks without changing them. Both renderers get the same
 * flipMaxFixDegree, controlled progress, base page and paging callbacks. Only PaperSpine also
 * receives the stack reveal spacing and the edge and spine colors.
 */
package com.jalvidor.livenote.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.geometry.Size
import com.jalvidor.livenote.data.PageFlipStyle
import com.jalvidor.livenote.ui.theme.PaperColors

/**
 * frontView and backView are given a page index, while emptyView takes none. onPageChange,
 * onScrollProgress and onScrollInProgress default to no-ops, so callers that ignore paging events
 * can leave them out.
 */
@Composable
fun FlipView(
    style: PageFlipStyle,
    pageCount: Int,
    pageSize: Size,
    flipMaxFixDegree: Float = flipMaxFixDegreeStandard,
    stackRevealSpacingDp: Float = 0f,
    frontView: @Composable (Int) -> Unit,
    backView: @Composable (Int) -> Unit,
    emptyView: @Composable () -> Unit,
    onClick: (Int) -> Unit,
    controlledProgress: Float? = null,
    controlledBasePage: Int = 0,
    onPageChange: (Int) -> Unit = {},
    onScrollProgress: (Float) -> Unit = {},
    onScrollInProgress: (Boolean) -> Unit = {},
    edgeColor: Color = PaperColors.PageEdge,
    spineColor: Color = PaperColors.Spine
) {
    // The choice depends on style alone. Any style other than BookCurl and PaperSpine goes to the
    // else branch and composes nothing, which leaves the area blank.
    when (style) {
        // The curl renderer is not given stackRevealSpacingDp, edgeColor or spineColor, so any
        // values passed for those are dropped on this path.
        PageFlipStyle.BookCurl -> BookCurlFlipView(
            pageCount = pageCount,
            pageSize = pageSize,
            flipMaxFixDegree = flipMaxFixDegree,
            frontView = frontView,
            backView = backView,
            emptyView = emptyView,
            onClick = onClick,
            controlledProgress = controlledProgress,
            controlledBasePage = controlledBasePage,
            onPageChange = onPageChange,
            onScrollProgress = onScrollProgress,
            onScrollInProgress = onScrollInProgress
        )

        // The same flipMaxFixDegree drives both styles.
        PageFlipStyle.PaperSpine -> PaperSpineFlipView(
            pageCount = pageCount,
            pageSize = pageSize,
            flipMaxFixDegree = flipMaxFixDegree,
            stackRevealSpacingDp = stackRevealSpacingDp,
            frontView = frontView,
            backView = backView,
            emptyView = emptyView,
            onClick = onClick,
            controlledProgress = controlledProgress,
            controlledBasePage = controlledBasePage,
            onPageChange = onPageChange,
            onScrollProgress = onScrollProgress,
            onScrollInProgress = onScrollInProgress,
            edgeColor = edgeColor,
            spineColor = spineColor
        )

        else -> {}
    }
}

@Suppress("unused")
@Composable
fun PaperFlipView(
    pageCount: Int,
    pageSize: Size,
    frontView: @Composable (Int) -> Unit,
    backView: @Composable (Int) -> Unit,
    emptyView: @Composable () -> Unit,
    onClick: (Int) -> Unit,
    controlledProgress: Float? = null,
    controlledBasePage: Int = 0,
    onPageChange: (Int) -> Unit = {}
) {
    BookCurlFlipView(
        pageCount = pageCount,
        pageSize = pageSize,
        frontView = frontView,
        backView = backView,
        emptyView = emptyView,
        onClick = onClick,
        controlledProgress = controlledProgress,
        controlledBasePage = controlledBasePage,
        onPageChange = onPageChange
    )
}
