/*
 * Holds the carousel page and offset plus the grid scroll position and paddings in pixels, so a
 * layout can be restored after switching display mode. captureOnModeSwitch builds a snapshot from
 * a PagerState and a GridScrollFreeze, which readGridScrollFreeze reads from a LazyGridState. The
 * OrDefault and OrFallback getters treat zero or negative stored pixels as unset and recompute
 * them from the density.
 */
package com.jalvidor.livenote.component

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

data class CoverLayoutSnapshot(
    val carouselPage: Int,
    val carouselPageOffsetFraction: Float,
    val gridScroll: GridScrollFreeze,
    val gridPaddingStartPx: Int,
    val gridPaddingTopPx: Int,
) {
    fun gridPaddingStartPxOrDefault(density: Density): Int =
        gridPaddingStartPx.takeIf { it > 0 } ?: with(density) { CoverGridLayout.contentPadding.roundToPx() }

    /**
     * Top falls back to the resolved start padding, so a snapshot with both paddings at zero gets
     * contentPadding for each.
     */
    fun gridPaddingTopPxOrDefault(density: Density): Int =
        gridPaddingTopPx.takeIf { it > 0 } ?: gridPaddingStartPxOrDefault(density)

    fun gridItemHeightPxOrFallback(
        fallbackHeight: Dp,
        density: Density,
    ): Int = gridScroll.itemHeightPx.takeIf { it > 0 } ?: with(density) { fallbackHeight.roundToPx() }

    companion object {
        /**
         * All pixel fields are zero, so every getter above falls back to its default.
         */
        fun initial(carouselPage: Int): CoverLayoutSnapshot = CoverLayoutSnapshot(
            carouselPage = carouselPage,
            carouselPageOffsetFraction = 0f,
            gridScroll = GridScrollFreeze(),
            gridPaddingStartPx = 0,
            gridPaddingTopPx = 0,
        )

        fun captureOnModeSwitch(
            pagerState: PagerState,
            gridScroll: GridScrollFreeze,
            projectsLastIndex: Int,
            density: Density,
            captureGrid: Boolean,
            paddingTopPx: Int = 0,
        ): CoverLayoutSnapshot {
            // maxOf keeps the range valid when there are no projects: lastIndex -1 gives 0..0, and
            // currentPage 7 with lastIndex 4 gives 4.
            val page = pagerState.currentPage.coerceIn(0, maxOf(projectsLastIndex, 0))
            return CoverLayoutSnapshot(
                carouselPage = page,
                carouselPageOffsetFraction = pagerState.currentPageOffsetFraction,
                gridScroll = if (captureGrid) gridScroll else GridScrollFreeze(),
                gridPaddingStartPx = with(density) { CoverGridLayout.contentPadding.roundToPx() },
                gridPaddingTopPx =
                    paddingTopPx.takeIf { it > 0 }
                        ?: with(density) { CoverGridLayout.contentPadding.roundToPx() },
            )
        }

        fun readGridScrollFreeze(
            gridState: LazyGridState,
            density: Density,
            fallbackCardHeight: Dp,
        ): GridScrollFreeze {
            val layoutInfo = gridState.layoutInfo
            val firstIndex = gridState.firstVisibleItemIndex
            val firstOffset = gridState.firstVisibleItemScrollOffset
            // Prefers the item at firstVisibleItemIndex, else the first laid-out one; with nothing
            // visible, the height comes from fallbackCardHeight.
            val firstVisible =
                layoutInfo.visibleItemsInfo.firstOrNull { it.index == firstIndex }
                    ?: layoutInfo.visibleItemsInfo.firstOrNull()
            val itemHeightPx = firstVisible?.size?.height ?: with(density) { fallbackCardHeight.roundToPx() }
            return GridScrollFreeze(
                firstVisibleIndex = firstIndex,
                scrollOffsetPx = firstOffset,
                itemHeightPx = itemHeightPx,
            )
        }
    }
}
