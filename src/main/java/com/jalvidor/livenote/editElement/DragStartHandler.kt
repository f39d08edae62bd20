/*
 * Marks a drag as started by setting the shared gesture flag, which DragEndHandler and
 * GestureEndHandler clear; the start offset is ignored.
 */
package com.jalvidor.livenote.editElement

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DragStartHandler(
    private val element: EditableElement,
    private val isGestureActive: MutableState<Boolean>
) : (Offset) -> Unit {

    override fun invoke(p1: Offset) {
        isGestureActive.value = true
        Log.d("ElementDrag", "Drag start, content: ${element.content}")
    }
}
