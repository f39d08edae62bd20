/*
 * Dismisses the clear-strokes confirmation by setting the shared visibility flag back to false.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableState

class DismissClearConfirmAction(
    private val showClearConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showClearConfirm.value = false
    }
}
