package com.jalvidor.livenote

/**
 * 无操作回调。
 *
 * Shared click callback that does nothing when invoked.
 */
object NoOpAction : () -> Unit {
    /**
     * Returns Unit with no side effects, for slots requiring a callback.
     */
    override fun invoke() = Unit
}
