/*
 * Clears the shared gesture flag without committing any local position, size or rotation.
 */
package com.jalvidor.livenote.editElement

import androidx.compose.runtime.MutableState

internal class GestureEndHandler(
    private val isGestureActive: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        isGestureActive.value = false
    }
}
