package com.jalvidor.livenote

/**
 * A [Function0] that closes the photo menu and then makes the photo the project cover when invoked.
 */
internal class DismissAndSetCover(
    private val onDismissMenu: () -> Unit,
    private val onSetCover: () -> Unit,
) : () -> Unit {
    /**
     * The menu is closed first, so it stays shut even if setting the cover throws.
     */
    override fun invoke() {
        onDismissMenu()
        onSetCover()
    }
}
