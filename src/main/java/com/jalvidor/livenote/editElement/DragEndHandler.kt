/*
 * Finishes a drag by clearing the shared gesture flag and then reporting the element through
 * onUpdate, with its position, size and rotation replaced by the locally held values.
 * DragMoveHandler writes one of those values, localPosition, during the drag.
 */
package com.jalvidor.livenote.editElement

import android.util.Log
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

internal class DragEndHandler(
    private val onUpdate: (EditableElement) -> Unit,
    private val localPosition: MutableState<Offset>,
    private val currentElement: State<EditableElement>,
    private val isGestureActive: MutableState<Boolean>,
    private val localSize: MutableState<Size>,
    private val localRotation: MutableFloatState
) : () -> Unit {

    override fun invoke() {
        Log.d("ElementDrag", "Drag end, newPos: ${localPosition.value}, content: ${currentElement.value.content}")
        // The flag is cleared before onUpdate runs, so the update arrives with the gesture already
        // marked as over.
        isGestureActive.value = false
        // currentElement is read as a State at this moment, so copy starts from the latest element
        // rather than the one at construction and keeps all other fields.
        onUpdate(currentElement.value.copy(
            position = localPosition.value,
            size = localSize.value,
            rotation = localRotation.floatValue
        ))
    }
}
