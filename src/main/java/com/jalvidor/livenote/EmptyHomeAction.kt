/*
 * Does nothing when invoked, serving as a shared no-op callback.
 */
package com.jalvidor.livenote

private object EmptyHomeAction : () -> Unit {
    override fun invoke() = Unit
}
