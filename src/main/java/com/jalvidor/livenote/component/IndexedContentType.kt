/*
 * Maps a grid index to its item's content type via the list.
 */
package com.jalvidor.livenote.component

internal class IndexedContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
