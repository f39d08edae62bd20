/*
 * Computes dp sizes for the cover carousel from screen size. A screen counts as a tablet when its
 * shorter side is at least 600, and that choice selects the width fraction, the reserved vertical
 * space and the size caps. Side padding is derived from the cover width so the cover sits centered
 * within the padded content.
 */
package com.jalvidor.livenote.component

internal object ProjectCoverLayout {
    const val CAROUSEL_PAGE_SPACING_DP = 12f
    const val CONTENT_HORIZONTAL_PADDING_DP = 40f
    private const val TABLET_SMALLEST_WIDTH_DP = 600
    private const val CAROUSEL_RESERVED_VERTICAL_PORTRAIT_DP = 188f
    private const val CAROUSEL_RESERVED_VERTICAL_LANDSCAPE_DP = 100f
    private const val TABLET_CAROUSEL_WIDTH_FRACTION = 0.5f
    const val CENTER_COVER_WIDTH_FRACTION = 0.6f
    private const val TABLET_CAROUSEL_MAX_WIDTH_DP = 400f
    private const val TABLET_CAROUSEL_MAX_HEIGHT_DP = 500f

    fun isTabletScreen(screenWidthDp: Int, screenHeightDp: Int): Boolean {
        return minOf(screenWidthDp, screenHeightDp) >= TABLET_SMALLEST_WIDTH_DP
    }

    /**
     * Example: a phone 400 wide gives (400-40)*0.6 = 216, while a tablet 1000 wide gives
     * (1000-40)*0.5 = 480, which is capped to 400.
     */
    fun carouselCoverWidthDp(screenWidthDp: Int, screenHeightDp: Int): Float {
        val contentWidth = screenWidthDp - CONTENT_HORIZONTAL_PADDING_DP
        val fraction = if (isTabletScreen(screenWidthDp, screenHeightDp)) {
            TABLET_CAROUSEL_WIDTH_FRACTION
        } else {
            CENTER_COVER_WIDTH_FRACTION
        }
        val target = contentWidth * fraction
        return if (isTabletScreen(screenWidthDp, screenHeightDp)) {
            minOf(target, TABLET_CAROUSEL_MAX_WIDTH_DP)
        } else {
            target
        }
    }

    fun carouselSidePaddingDp(screenWidthDp: Int, screenHeightDp: Int): Float {
        val contentWidth = screenWidthDp - CONTENT_HORIZONTAL_PADDING_DP
        // A phone 400 wide leaves (360-216)/2 = 72 on each side of the cover.
        return (contentWidth - carouselCoverWidthDp(screenWidthDp, screenHeightDp)) / 2f
    }

    fun carouselMaxCoverHeightDp(screenHeightDp: Int, isLandscape: Boolean, screenWidthDp: Int): Float {
        val isTablet = isTabletScreen(screenWidthDp, screenHeightDp)
        val reserved = if (isLandscape && isTablet) {
            120f
        } else if (isLandscape) {
            CAROUSEL_RESERVED_VERTICAL_LANDSCAPE_DP
        } else if (isTablet) {
            220f
        } else {
            CAROUSEL_RESERVED_VERTICAL_PORTRAIT_DP
        }
        // The result never falls below 140; a phone in portrait 300 tall gives 300-188 = 112,
        // which is raised to 140.
        val target = (screenHeightDp - reserved).coerceAtLeast(140f)
        return if (isTablet) {
            minOf(target, TABLET_CAROUSEL_MAX_HEIGHT_DP)
        } else {
            target
        }
    }
}
