package com.jalvidor.livenote.crop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Reset local path points state changes callback.
 *
 * @param localPoints Current local list of path points.
 */
@Suppress("FunctionName")
internal fun ResetLocalPoints(localPoints: MutableState<List<Offset>>) =
    { offset: Offset ->
        localPoints.value = listOf(offset)
    }
