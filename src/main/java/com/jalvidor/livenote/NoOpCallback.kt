/*
 * Shared zero-argument callback whose invoke returns Unit and does nothing else.
 */
package com.jalvidor.livenote

/**
 * 无操作回调。
 */
object NoOpCallback : () -> Unit {
    override fun invoke() = Unit
}
