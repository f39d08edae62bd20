/*
 * Mirrors a fixed-cell grid to find column counts, lane widths and each card's on-screen position.
 * The grid has content padding, fixed spacing and equal-height rows measured in pixels. Positions
 * are computed in content space, then shifted by the grid padding and the scroll amount taken from
 * a CoverLayoutSnapshot.
 */
package com.jalvidor.livenote.component

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object CoverGridLayout {
    val horizontalSpacing = 12.dp
    val verticalSpacing = 10.dp
    val contentPadding = 8.dp

    fun minCellSize(showBackgroundPicker: Boolean): Dp =
        if (showBackgroundPicker) 120.dp else 140.dp

    /**
     * Base card size 200×270dp, scaled by 0.8 when the background picker is shown, which gives
     * 160×216.
     */
    fun cardSize(showBackgroundPicker: Boolean): Pair<Dp, Dp> {
        val factor = (if (showBackgroundPicker) 0.8f else 1f).toDouble()
        return (200.0 * factor).toFloat().dp to (factor * 270.0).toFloat().dp
    }

    /**
     * Counts how many cells of at least minCell fit, with spacing only between cells. For a 400dp
     * container and a 140dp cell, (384 + 12) / (140 + 12) = 2.6, which truncates to 2 columns. The
     * result is never below 1.
     */
    fun columnCount(containerWidth: Dp, minCell: Dp): Int {
        val usableWidth = containerWidth - contentPadding * 2
        val columns = ((usableWidth.value + horizontalSpacing.value) / (minCell.value + horizontalSpacing.value)).toInt()
        return columns.coerceAtLeast(1)
    }

    /**
     * Splits the usable width evenly after the gaps; 400dp and 2 columns give (384 − 12) / 2 =
     * 186dp.
     */
    fun laneWidth(containerWidth: Dp, minCell: Dp): Dp {
        val columns = columnCount(containerWidth, minCell)
        return (containerWidth - contentPadding * 2 - horizontalSpacing * (columns - 1)) / columns.toFloat()
    }

    /**
     * Returns the offset from the grid content origin, before padding and scroll. It assumes every
     * row is itemHeightPx tall.
     */
    fun gridCardContentTopLeft(
        index: Int,
        containerWidth: Dp,
        minCell: Dp,
        itemHeightPx: Int,
        density: Density
    ): Pair<Dp, Dp> {
        val columns = columnCount(containerWidth, minCell)
        val cellWidth = laneWidth(containerWidth, minCell)
        val row = index / columns
        val col = index % columns
        val cellStepX = cellWidth + horizontalSpacing
        val cellStepY = with(density) { itemHeightPx.toDp() } + verticalSpacing
        return (cellStepX * col) to (cellStepY * row)
    }

    /**
     * Pixels scrolled, counted as whole rows above the first visible item plus the partial offset.
     * With firstVisibleIndex 5 and 2 columns, integer division gives row 2, so a 250px row yields
     * 500 + scrollOffsetPx.
     */
    fun scrollContentPx(
        gridScroll: GridScrollFreeze,
        containerWidth: Dp,
        minCell: Dp,
        itemHeightPx: Int,
        density: Density
    ): Int {
        val columns = columnCount(containerWidth, minCell)
        val cellHeightPx = with(density) { (itemHeightPx.toDp() + verticalSpacing).roundToPx() }
        return gridScroll.firstVisibleIndex / columns * cellHeightPx + gridScroll.scrollOffsetPx
    }

    /**
     * Card width is capped at the lane width, and a measured height of 0 falls back to
     * preferredCardHeight. The cell grid itself still steps by itemHeightPx.
     */
    fun gridCardPlacementOnScreen(
        index: Int,
        containerWidth: Dp,
        preferredCardWidth: Dp,
        preferredCardHeight: Dp,
        minCell: Dp,
        itemHeightPx: Int,
        snapshot: CoverLayoutSnapshot,
        density: Density
    ): GridCardPlacement {
        val gridPaddingStartPx = snapshot.gridPaddingStartPxOrDefault(density)
        val gridPaddingTopPx = snapshot.gridPaddingTopPxOrDefault(density)
        val scrollContentPx = scrollContentPx(snapshot.gridScroll, containerWidth, minCell, itemHeightPx, density)
        val cellWidth = laneWidth(containerWidth, minCell)
        val cardWidth = minOf(preferredCardWidth, cellWidth)
        val measuredHeight = with(density) { itemHeightPx.toDp() }
        val cardHeight = if (measuredHeight > 0.dp) measuredHeight else preferredCardHeight
        val (untransformedX, untransformedY) =
            gridCardContentTopLeft(index, containerWidth, minCell, itemHeightPx, density)
        // The offsets are converted to px so that the pixel padding can be added and the pixel
        // scroll subtracted, then converted back to dp.
        val x = with(density) { (untransformedX.toPx() + gridPaddingStartPx).toDp() }
        val y =
            with(density) { (untransformedY.toPx() - scrollContentPx + gridPaddingTopPx).toDp() }
        return GridCardPlacement(x, y, cardWidth, cardHeight)
    }
}
