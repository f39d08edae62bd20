/*
 * Adds each drag step to the shared local position, converting the pixel delta to
 * density-independent units first.
 */
package com.jalvidor.livenote.editElement

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density

internal class DragMoveHandler(
    private val density: Density,
    private val localPosition: MutableState<Offset>
) : (PointerInputChange, Offset) -> Unit {

    override fun invoke(
        change: PointerInputChange,
        dragAmount: Offset
    ) {
        // Marks the movement as used, so pointer handlers that check consumption skip it.
        change.consume()
        // Drag amount arrives in pixels; the position is kept in density-independent units
        val dx = dragAmount.x / density.density
        val dy = dragAmount.y / density.density
        // For example, a 30 px drag at density 2.0 moves the element by 15 units.
        localPosition.value = localPosition.value + Offset(dx, dy)
    }
}
