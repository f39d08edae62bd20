/*
 * Closes the clear-strokes confirmation by setting its shared visibility flag to false.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableState

class CancelClearConfirmAction(
    private val showClearConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showClearConfirm.value = false
    }
}
