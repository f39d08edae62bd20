package com.jalvidor.livenote

/**
 * A [Function0] that closes the photo menu and then runs the delete action when invoked.
 */
internal class DismissAndDelete(
    private val onDismissMenu: () -> Unit,
    private val onDelete: () -> Unit,
) : () -> Unit {
    /**
     * The menu is closed first, so it stays shut even if the delete action throws.
     */
    override fun invoke() {
        onDismissMenu()
        onDelete()
    }
}
