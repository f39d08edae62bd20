package com.jalvidor.livenote.editElement

/**
 * A (Boolean) -> Unit that ignores its argument, for places that require a callback.
 */
internal object NoOpBooleanHandler : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {}
}
