/*
 * Callback that ignores its Float argument, doing nothing when invoked.
 */
package com.jalvidor.livenote.component

private object EdgeCurlFloatCallback : (Float) -> Unit {
    override fun invoke(value: Float) = Unit
}
