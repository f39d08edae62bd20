/*
 * Binds a click callback to one fixed image index, as a no-argument action.
 */
package com.jalvidor.livenote

internal class ImageClickAction2(
    private val clickImage: (Int) -> Unit,
    private val imageIndex: Int,
) : () -> Unit {
    override fun invoke() {
        clickImage(imageIndex)
    }
}
