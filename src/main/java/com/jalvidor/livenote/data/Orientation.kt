/*
 * Enum with two constants: horizontal and vertical.
 */
package com.jalvidor.livenote.data

enum class Orientation {
    HORIZONTAL,
    VERTICAL
}
