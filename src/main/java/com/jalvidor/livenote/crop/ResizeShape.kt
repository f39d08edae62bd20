package com.jalvidor.livenote.crop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * Shape resize drag callback.
 *
 * @param viewSize The size of the draw area to determine the boundaries.
 * @param cropType The current crop type of the shape.
 * @param localSize Current shape size.
 * @param localPosition Current shape position in offset coordinates.
 */
@Suppress("FunctionName")
internal fun ResizeShape(
    viewSize: Size,
    cropType: CropType,
    localSize: MutableState<Size>,
    localPosition: MutableState<Offset>
) = { change: PointerInputChange, dragAmount: Offset ->
    val newWidth = (localSize.value.width + dragAmount.x * 2)
        .coerceAtLeast(50f)
        .coerceAtMost(viewSize.width)

    val newSize = if (cropType.fixedAspectRatio != null) {
        val aspectRatio = cropType.fixedAspectRatio!!
        var width = newWidth
        val height = newWidth / aspectRatio

        // Width comes from the drag and height is derived from it. If that height overflows the
        // view, width shrinks instead. Example: ratio 0.5 and width 300 give height 600, so in a
        // 400-high view the size becomes 200 x 400.
        if (height > viewSize.height) {
            width = viewSize.height * aspectRatio
            Size(width, viewSize.height)
        } else {
            Size(width, height)
        }
    } else {
        // Free shapes resize width only, and height is just capped at the view height.
        Size(
            newWidth,
            localSize.value.height.coerceAtMost(viewSize.height)
        )
    }

    localSize.value = newSize
    localPosition.value = ensureValidPosition(localPosition.value, newSize, viewSize)
}
