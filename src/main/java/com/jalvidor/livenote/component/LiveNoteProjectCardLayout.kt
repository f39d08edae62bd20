/*
 * Holds the sizes of a project card. totalHeight uses fixedCardHeight when it is set; otherwise it
 * adds the cover slot height to the label block height.
 */
package com.jalvidor.livenote.component

import androidx.compose.ui.unit.Dp

data class LiveNoteProjectCardLayout(
    val cardWidth: Dp,
    val fixedCardHeight: Dp?,
    val coverSlotHeight: Dp,
    val coverEdgeEnd: Dp,
    val coverEdgeBottom: Dp,
) {
    val totalHeight: Dp
        get() = fixedCardHeight
            ?: (coverSlotHeight + ProjectCardLabelMetrics.blockHeight)
}
