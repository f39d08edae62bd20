/*
 * Binds an image index to a tap callback, passing that index on invoke.
 */
package com.jalvidor.livenote

internal class ImageTapAction(
    private val clickImage: (Int) -> Unit,
    private val imageIndex: Int
) : () -> Unit {
    override fun invoke() {
        clickImage(imageIndex)
    }
}
