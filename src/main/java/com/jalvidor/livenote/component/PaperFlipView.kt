/*
 * Wraps EdgeCurlFlipLayer in a book-style composable whose only added choice is a fixed visible
 * page radius, plus a design-time preview of it. Callers supply the page count, page size and
 * per-page content builders, and can optionally drive the flip through controlledProgress and
 * controlledBasePage. Page, progress and scrolling state reach callers only through the forwarded
 * callbacks.
 */
package com.jalvidor.livenote.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/**
 * Every setting is forwarded to EdgeCurlFlipLayer unchanged; the visible radius is fixed.
 */
@Composable
fun BookCurlFlipView(
    pageCount: Int,
    pageSize: Size,
    flipMaxFixDegree: Float = flipMaxFixDegreeStandard,
    frontView: @Composable (Int) -> Unit,
    backView: @Composable (Int) -> Unit,
    emptyView: @Composable () -> Unit,
    onClick: (Int) -> Unit,
    controlledProgress: Float? = null,
    controlledBasePage: Int = 0,
    onPageChange: (Int) -> Unit = {},
    onScrollProgress: (Float) -> Unit = {},
    onScrollInProgress: (Boolean) -> Unit = {},
) {
    // Two pages either side of the current one are composed.
    EdgeCurlFlipLayer(
        pageCount = pageCount,
        pageSize = pageSize,
        visiblePageRadius = BOOK_CURL_VISIBLE_RADIUS,
        flipMaxFixDegree = flipMaxFixDegree,
        frontView = frontView,
        backView = backView,
        emptyView = emptyView,
        controlledProgress = controlledProgress,
        controlledBasePage = controlledBasePage,
        onPageChange = onPageChange,
        onScrollProgress = onScrollProgress,
        onScrollInProgress = onScrollInProgress,
        onClick = onClick,
    )
}

/**
 * The preview passes a pageCount of zero, and backView and emptyView draw nothing.
 */
@Preview(showBackground = true)
@Composable
fun PreviewPaperFlipView() {
    // flipMaxFixDegree and the controlled settings keep their defaults, and the page-change and
    // scroll callbacks are left as no-ops.
    BookCurlFlipView(
        pageCount = 0,
        pageSize = Size(300f, 420f),
        frontView = { Box(modifier = Modifier.size(50.dp).background(Color.Red)) {
            // The page index given to frontView is drawn centred inside the same 50dp square as
            // the red background.
            Text("${it}", Modifier.size(50.dp).align(Alignment.Center), textAlign = TextAlign.Center)
        }},
        backView = { },
        emptyView = {},
        onClick = {},
    )
}
