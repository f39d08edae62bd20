package com.jalvidor.livenote.crop

/**
 * Returns null for any item.
 */
@Suppress("FunctionName")
internal fun NoItemContentType() = { _: Any? -> null }
