/*
 * Waits for the first pointer down, even one already consumed. If a ruler is currently set, it
 * hands the gesture to tryHandleRulerGesture with the ruler enabled. Each new ruler state is
 * written back to the shared reference before the caller is notified.
 */
package com.jalvidor.livenote.handwriting

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.jvm.internal.Ref

internal suspend fun AwaitPointerEventScope.rulerAdjustInput(
    currentRuler: Ref.ObjectRef<InkRulerState?>,
    onRulerStateChange: (InkRulerState?) -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // With no current ruler the function returns right after the down, so no ruler handling
    // happens for that gesture.
    val ruler = currentRuler.element ?: return
    tryHandleRulerGesture(
        down = down,
        density = density,
        isRulerEnabled = true,
        initialRuler = ruler,
        onRulerChange = { newState ->
            currentRuler.element = newState
            onRulerStateChange(newState)
        },
    )
}
