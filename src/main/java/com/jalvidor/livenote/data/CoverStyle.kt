/*
 * Ways a cover background can be filled from a color pair.
 */
package com.jalvidor.livenote.data

enum class CoverStyle {
    GRADIENT,
    SOLID,
    PATTERN
}
