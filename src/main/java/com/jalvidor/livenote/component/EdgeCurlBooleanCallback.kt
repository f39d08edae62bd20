/*
 * Callback that ignores its Boolean argument, doing nothing when invoked.
 */
package com.jalvidor.livenote.component

private object EdgeCurlBooleanCallback : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}
