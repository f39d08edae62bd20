/*
 * Turns card placements and pager state into Dp rectangles for project cards, their bottom label
 * strips and their cover faces. In grid mode a GridCardPlacement is copied into card bounds. In
 * carousel mode the card is centred on its page slot and shifted by the pager offset. Both modes
 * fit the cover into the card with the same aspect-ratio routine in gridCoverFaceBounds. The
 * carousel also adds scale, Y rotation and alpha, derived from how far the page is from the
 * centre.
 */
package com.jalvidor.livenote.component

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jalvidor.livenote.data.LiveNoteModel
import kotlin.math.abs

/**
 * 封面卡片的布局算式。
 */
object CoverFaceLayoutMetrics {
    /**
     * Extra gap between adjacent carousel pages, added to each slot's width.
     */
    private val pageSpacing = ProjectCoverLayout.CAROUSEL_PAGE_SPACING_DP.dp

    fun gridProjectCardBounds(placement: GridCardPlacement): ProjectCardBounds =
        ProjectCardBounds(placement.x, placement.y, placement.width, placement.height)

    /**
     * Places a carousel card by centring it on its page slot, then shifting it one slot width per
     * page of offset. With the example values containerWidth 400, side padding 40 and spacing 16,
     * slotWidth is 336. Index 3, currentPage 2 and fraction 0.25 give an offset of 0.75, so the
     * centre is at 200 + 252 = 452. Card size and vertical position come from the resolved project
     * card layout.
     */
    fun carouselProjectCardBounds(
        project: LiveNoteModel,
        index: Int,
        currentPage: Int,
        pageOffsetFraction: Float,
        containerWidth: Dp,
        containerHeight: Dp,
        carouselCoverWidth: Dp,
        carouselSidePadding: Dp,
        maxCoverHeight: Dp,
        isLandscape: Boolean
    ): ProjectCardBounds {
        val layout =
            resolveLiveNoteProjectCardLayout(
                project = project,
                coverWidth = carouselCoverWidth,
                fixedCardHeight = null,
                maxCoverHeight = maxCoverHeight,
                compactCoverEdge = isLandscape
            )
        val slotWidth = containerWidth - carouselSidePadding * 2 + pageSpacing
        // Offset 0 is the centred page, and a positive offset lies to the right. This value is not
        // clamped, so far pages are placed off-screen.
        val pageOffset = index - currentPage - pageOffsetFraction
        val cardCenterX = containerWidth / 2 + slotWidth * pageOffset
        return ProjectCardBounds(
            x = cardCenterX - layout.cardWidth / 2,
            y =
                carouselContentTopY(
                    containerHeight,
                    layout.totalHeight
                ),
            width = layout.cardWidth,
            height = layout.totalHeight
        )
    }

    /**
     * The label occupies a strip of ProjectCardLabelMetrics.blockHeight at the bottom of the card,
     * with no transform.
     */
    fun projectCardLabelBounds(card: ProjectCardBounds): CoverFaceBounds =
        CoverFaceBounds(
            x = card.x,
            y = card.y + card.height - ProjectCardLabelMetrics.blockHeight,
            width = card.width,
            height = ProjectCardLabelMetrics.blockHeight,
            scale = 1f,
            rotationY = 0f,
            alpha = 1f
        )

    /**
     * Fits a cover with ratio width/height into the card area above the label strip, less
     * coverEdgeEnd on the right and coverEdgeBottom below. The cover is centred horizontally in
     * that width and sits on its bottom edge. Example: a 200×270 card with a 40dp label leaves
     * 192×224; ratio 0.75 gives 192/0.75 = 256 > 224, so the cover is 168×224 at x + 12.
     */
    fun gridCoverFaceBounds(
        project: LiveNoteModel,
        cardX: Dp,
        cardY: Dp,
        cardWidth: Dp,
        cardHeight: Dp,
        coverEdgeEnd: Dp = 8.dp,
        coverEdgeBottom: Dp = 6.dp
    ): CoverFaceBounds {
        // The 0.1 floor keeps a zero or negative ratio from dividing by zero or flipping signs.
        val ratio = project.showRadio.coerceAtLeast(0.1f)
        val labelBlockHeight = ProjectCardLabelMetrics.blockHeight
        val coverVisibleHeight = cardHeight - labelBlockHeight
        val availableCoverWidth = cardWidth - coverEdgeEnd
        val availableCoverHeight = coverVisibleHeight - coverEdgeBottom

        // If the width-limited height would overflow the available height, height becomes the
        // limit; both branches test the same condition.
        val coverWidth =
            if (availableCoverWidth / ratio > availableCoverHeight) {
                availableCoverHeight * ratio
            } else {
                availableCoverWidth
            }
        val coverHeight =
            if (availableCoverWidth / ratio > availableCoverHeight) {
                availableCoverHeight
            } else {
                availableCoverWidth / ratio
            }
        val coverLeft = cardX + (availableCoverWidth - coverWidth) / 2f
        val coverTop = cardY + coverVisibleHeight - coverEdgeBottom - coverHeight
        return CoverFaceBounds(coverLeft, coverTop, coverWidth, coverHeight)
    }

    /**
     * Within half a page of the centre, the scale rises linearly from 0.85 to 1.05 at offset 0;
     * for example, an offset of 0.25 gives 0.85 + 0.5 × 0.2 = 0.95. From half a page outward the
     * scale stays at 0.85.
     */
    fun carouselPagerScale(pageOffset: Float): Float {
        val absOffset = abs(pageOffset)
        return if (absOffset < 0.5f) {
            0.85f + (1f - absOffset / 0.5f) * 0.2f
        } else {
            0.85f
        }
    }

    /**
     * Maps scale linearly onto alpha: 0.85 gives 0.9625 and 0.95 gives 0.9875.
     */
    fun carouselPagerAlpha(pageOffset: Float): Float {
        val scale = carouselPagerScale(pageOffset)
        return scale * 0.25f + 0.75f
    }

    fun carouselCoverFaceBounds(
        project: LiveNoteModel,
        index: Int,
        currentPage: Int,
        pageOffsetFraction: Float,
        containerWidth: Dp,
        containerHeight: Dp,
        carouselCoverWidth: Dp,
        carouselSidePadding: Dp,
        maxCoverHeight: Dp,
        isLandscape: Boolean
    ): CoverFaceBounds {
        // The layout is resolved again, with the same arguments as inside
        // carouselProjectCardBounds, to obtain its cover edge margins.
        val cardBounds =
            carouselProjectCardBounds(
                project = project,
                index = index,
                currentPage = currentPage,
                pageOffsetFraction = pageOffsetFraction,
                containerWidth = containerWidth,
                containerHeight = containerHeight,
                carouselCoverWidth = carouselCoverWidth,
                carouselSidePadding = carouselSidePadding,
                maxCoverHeight = maxCoverHeight,
                isLandscape = isLandscape
            )
        val layout =
            resolveLiveNoteProjectCardLayout(
                project = project,
                coverWidth = carouselCoverWidth,
                fixedCardHeight = null,
                maxCoverHeight = maxCoverHeight,
                compactCoverEdge = isLandscape
            )
        // The offset is clamped to ±1, so the rotation stays within ±14 degrees. Pages further
        // away get the same transform as an adjacent page.
        val pageOffset = (index - currentPage - pageOffsetFraction).coerceIn(-1f, 1f)
        return gridCoverFaceBounds(
            project = project,
            cardX = cardBounds.x,
            cardY = cardBounds.y,
            cardWidth = cardBounds.width,
            cardHeight = cardBounds.height,
            coverEdgeEnd = layout.coverEdgeEnd,
            coverEdgeBottom = layout.coverEdgeBottom
        ).copy(
            scale = carouselPagerScale(pageOffset),
            rotationY = 14f * pageOffset,
            alpha = carouselPagerAlpha(pageOffset)
        )
    }

    /** 按卡片边界计算封面矩形的位置与尺寸。 */
    fun gridCoverFaceBounds(
        project: LiveNoteModel,
        card: ProjectCardBounds,
        coverEdgeEnd: Dp = 8.dp,
        coverEdgeBottom: Dp = 6.dp
    ): CoverFaceBounds =
        gridCoverFaceBounds(
            project = project,
            cardX = card.x,
            cardY = card.y,
            cardWidth = card.width,
            cardHeight = card.height,
            coverEdgeEnd = coverEdgeEnd,
            coverEdgeBottom = coverEdgeBottom
        )
}
