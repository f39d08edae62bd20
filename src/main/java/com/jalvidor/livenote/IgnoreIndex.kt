/*
 * A shared callback that takes an index and does nothing with it.
 */
package com.jalvidor.livenote

internal object IgnoreIndex : (Int) -> Unit {
    override fun invoke(index: Int) = Unit
}
