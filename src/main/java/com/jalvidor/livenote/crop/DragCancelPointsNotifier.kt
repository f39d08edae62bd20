package com.jalvidor.livenote.crop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Points state changes callback.
 *
 * @param onPointsChange Points change callback.
 * @param localPoints Current local list of points.
 */
@Suppress("FunctionName")
internal fun DragCancelPointsNotifier(
    onPointsChange: (List<Offset>) -> Unit,
    localPoints: MutableState<List<Offset>>
) = {
    onPointsChange(localPoints.value)
}
