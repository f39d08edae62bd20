/*
 * Lists the kinds of element the editor handles; EditStartHandler enables editing only for TEXT.
 */
package com.jalvidor.livenote.editElement

enum class ElementType {
    TEXT,
    IMAGE,
    SVG_GRAPH,
    PLACEHOLDER_IMAGE,
    PLACEHOLDER_TEXT
}
