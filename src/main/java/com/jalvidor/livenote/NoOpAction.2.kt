package com.jalvidor.livenote

/**
 * Shared click callback that does nothing when invoked.
 */
internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
