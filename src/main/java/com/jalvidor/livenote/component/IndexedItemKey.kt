/*
 * Maps a grid index to the key of the item there.
 */
package com.jalvidor.livenote.component

internal class IndexedItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
