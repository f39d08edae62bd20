/*
 * Drag handler that resizes a crop frame vertically. The height changes by twice the drag's y
 * amount and is clamped between 50 and the view height, while the width is only capped at the view
 * width. It writes the new size to shared state, then recomputes the position against that new
 * size.
 */
package com.jalvidor.livenote.crop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputChange

internal class ShapeCropOverlayDrag(
    private val viewSize: Size,
    private val localSize: MutableState<Size>,
    private val localPosition: MutableState<Offset>,
) : (PointerInputChange, Offset) -> Unit {

    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        val currentSize = localSize.value
        val newWidth = currentSize.width.coerceAtMost(viewSize.width)  // 宽度不变，上限 viewSize.width
        // 放大两次，扩展高度
        val newHeight = (currentSize.height + dragAmount.y * 2).coerceAtLeast(50f).coerceAtMost(viewSize.height)
        // Example: height 300, drag y 40 and view height 500 give a height of 380. A drag of -200
        // gives -100, which is raised to 50.
        val newSize = Size(newWidth, newHeight)
        localSize.value = newSize
        // newSize is passed rather than re-read from localSize, so the position is computed
        // against the size just written.
        localPosition.value = ensureValidPosition(localPosition.value, newSize, viewSize)
    }
}
