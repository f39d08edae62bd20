/*
 * Switches the editor into drawing mode and clears the element selection in the same step.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableState

class EnterDrawingModeAction(
    private val isDrawingMode: MutableState<Boolean>,
    private val selectedElementId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        isDrawingMode.value = true
        selectedElementId.value = null
    }
}
