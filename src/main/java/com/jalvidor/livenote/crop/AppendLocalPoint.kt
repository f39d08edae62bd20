package com.jalvidor.livenote.crop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * Append local path point state changes callback.
 *
 * @param localPoints Current local list of path points.
 */
@Suppress("FunctionName")
internal fun AppendLocalPoint(localPoints: MutableState<List<Offset>>) =
    { change: PointerInputChange, dragAmount: Offset ->
        localPoints.value = localPoints.value + change.position
        change.consume()
    }
