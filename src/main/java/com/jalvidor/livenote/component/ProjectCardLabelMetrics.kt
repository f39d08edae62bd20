package com.jalvidor.livenote.component

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Vertical metrics of a project card label: spacers (Dp) + line heights (Dp).
 */
object ProjectCardLabelMetrics {
    val titleSpacer = 4.dp
    val pageSpacer = 6.dp
    val titleLineHeight = 20.dp
    val pageLineHeight = 14.dp

    /**
     * Recomputed on each read: 4 + 20 + 6 + 14 = 44.dp.
     */
    val blockHeight: Dp
        get() = titleSpacer + titleLineHeight + pageSpacer + pageLineHeight
}
