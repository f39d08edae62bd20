package com.jalvidor.livenote

import androidx.compose.runtime.MutableState

/**
 * A [Function0] that clears the pending single photo delete confirmation when invoked.
 */
internal class HideDeleteDialog(
    private val showDeleteDialog: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Null means no photo awaits confirmation, which hides the delete dialog.
        showDeleteDialog.value = null
    }
}
