/*
 * Immutable pair of integer width and height, compared by value.
 */
package com.jalvidor.livenote.data

data class Size(
    val width: Int,
    val height: Int,
)
