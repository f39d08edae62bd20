/*
 * Wraps a no-argument action as a function object that runs it.
 */
package com.jalvidor.livenote

internal class ActionButtonClick(
    private val action: () -> Unit
) : () -> Unit {
    override fun invoke() {
        action()
    }
}
