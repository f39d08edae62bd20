package com.jalvidor.livenote.crop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * Shape size and position changes callback.
 *
 * @param onSizeChange Size state change callback.
 * @param onPositionChange Position state change callback.
 * @param localSize Current shape size.
 * @param localPosition Current shape position in offset coordinates.
 */
@Suppress("FunctionName")
internal fun NotifyRightHandleDragEnd(
    onSizeChange: (Size) -> Unit,
    onPositionChange: (Offset) -> Unit,
    localSize: MutableState<Size>,
    localPosition: MutableState<Offset>,
) = {
    onSizeChange(localSize.value)
    onPositionChange(localPosition.value)
}
