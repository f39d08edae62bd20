/*
 * Ignores its argument and returns null for any item.
 */
package com.jalvidor.livenote.component

internal object NullLazyKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
