/*
 * Two ways a collection of items can be laid out.
 */
package com.jalvidor.livenote.data

enum class DisplayMode {
    LIST,
    HORIZONTAL
}
