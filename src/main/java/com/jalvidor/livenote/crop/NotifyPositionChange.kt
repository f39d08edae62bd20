package com.jalvidor.livenote.crop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Position state changes callback.
 *
 * @param onPositionChange Position state change callback.
 * @param localPosition Current shape position in offset coordinates.
 */
@Suppress("FunctionName")
internal fun NotifyPositionChange(
    onPositionChange: (Offset) -> Unit,
    localPosition: MutableState<Offset>,
) = {
    onPositionChange(localPosition.value)
}
