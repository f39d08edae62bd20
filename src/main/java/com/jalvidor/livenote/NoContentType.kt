package com.jalvidor.livenote

/**
 * Always returns `null`, meaning every item shares the same content type.
 */
object NoContentType : (Any?) -> Any? {
    /**
     * A null content type puts every grid item into one shared type.
     */
    override fun invoke(item: Any?): Any? = null
}
