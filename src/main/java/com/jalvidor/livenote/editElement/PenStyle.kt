/*
 * Seven pen types that PenPreset and Stroke carry, both defaulting to PEN.
 */
package com.jalvidor.livenote.editElement

/** 笔型：每种对应 [com.jalvidor.livenote.handwriting.InkBrushes.forStyle] 中的一支画笔。 */
enum class PenStyle {
    PEN,
    PENCIL,
    MARKER,
    MONOLINE,
    FOUNTAIN_PEN,
    WATERCOLOR,
    CRAYON,
}
