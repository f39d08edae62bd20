package com.jalvidor.livenote.crop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * Crop shape size and position update callback.
 *
 * @param shapeSize The current crop shape size.
 * @param viewSize The current view size.
 * @param position The current crop shape position in offset coordinates.
 */
@Suppress("FunctionName")
internal fun ShapeSizeAndPositionUpdate(
    shapeSize: MutableState<Size>,
    viewSize: MutableState<Size>,
    position: MutableState<Offset>,
) = { size: Size, offset: Offset ->
    shapeSize.value = size
    position.value = ensureValidPosition(
        newPosition = offset,
        size = size,
        viewSize = viewSize.value
    )
}
