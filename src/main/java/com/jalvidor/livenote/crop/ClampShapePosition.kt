package com.jalvidor.livenote.crop

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * Clamps the given new position to ensure it fits within the specified drawing size.
 *
 * @param viewSize The size of the draw area to determine the boundaries.
 * @param shapeSize The size of the drawn shape to ensure it does not exceed the boundaries.
 * @param localPosition The current position in offset coordinates.
 */
@Suppress("FunctionName")
internal fun ClampShapePosition(
    viewSize: Size,
    shapeSize: Size,
    localPosition: MutableState<Offset>,
) = { change: PointerInputChange, dragAmount: Offset ->
    Log.d("ViewSize: ", viewSize.toString())
    Log.d("shapeSize: ", shapeSize.toString())
    val x = localPosition.value.x + dragAmount.x
    val y = localPosition.value.y + dragAmount.y
    val maxX = viewSize.width - shapeSize.width / 2f
    val maxY = viewSize.height - shapeSize.height / 2f
    val minX = shapeSize.width / 2f
    val minY = shapeSize.height / 2f

    localPosition.value = Offset(
        x.coerceAtLeast(minX).coerceAtMost(maxX),
        y.coerceAtLeast(minY).coerceAtMost(maxY)
    )
}
