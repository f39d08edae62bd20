/*
 * Sets the shared showBgPicker state to false whenever it is invoked as a callback.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableState

private class CloseBgPickerAction(
    private val showBgPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showBgPicker.value = false
    }
}
