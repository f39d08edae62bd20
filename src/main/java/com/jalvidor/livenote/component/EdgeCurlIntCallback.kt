/*
 * Callback that ignores its Int argument, doing nothing when invoked.
 */
package com.jalvidor.livenote.component

private object EdgeCurlIntCallback : (Int) -> Unit {
    override fun invoke(value: Int) = Unit
}
