package com.jalvidor.livenote

/**
 * A [Function1] that maps an item index to the key of the item at that index.
 */
class ItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
