/*
 * Maps an index to its list item, then applies the content-type function.
 */
package com.jalvidor.livenote

class ItemContentTypeLookup(private val contentType: (Any) -> Any?, private val items: List<Any>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
