/*
 * Opens or closes the add menu and deselects any element on every toggle, including when the menu
 * closes.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableState

class ToggleAddMenuAction(
    private val selectedElementId: MutableState<String?>,
    private val showAddMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedElementId.value = null
        showAddMenu.value = !showAddMenu.value
    }
}
