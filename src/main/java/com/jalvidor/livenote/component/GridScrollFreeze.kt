/*
 * Immutable value holding a first visible index, scroll offset and item height, all zero by
 * default.
 */
package com.jalvidor.livenote.component

data class GridScrollFreeze(
    val firstVisibleIndex: Int = 0,
    val scrollOffsetPx: Int = 0,
    val itemHeightPx: Int = 0
)
