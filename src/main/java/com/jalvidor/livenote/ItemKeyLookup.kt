/*
 * Turns an index into the key function's result for that list item.
 */
package com.jalvidor.livenote

class ItemKeyLookup(private val key: (Any) -> Any, private val items: List<Any>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
