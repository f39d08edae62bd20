@file:JvmName("LiveNoteViewModelKt")

package com.jalvidor.livenote.data

import androidx.compose.ui.graphics.Color

/**
 * Alpha is dropped. Each channel is scaled to 0..255 and clamped, so red 1.0 gives "FF".
 */
private fun Color.toColorHex() = String.format(
    "#%02X%02X%02X",
    (red * 255).toInt().coerceIn(0, 255),
    (green * 255).toInt().coerceIn(0, 255),
    (blue * 255).toInt().coerceIn(0, 255)
)

fun parseColorHex(hex: String): Color {
    return try {
        // Any string parseColor rejects yields opaque white, and alpha is always discarded.
        val color = android.graphics.Color.parseColor(hex)
        Color(
            red = (color shr 16 and 0xFF) / 255f,
            green = (color shr 8 and 0xFF) / 255f,
            blue = (color and 0xFF) / 255f
        )
    } catch (e: Exception) { Color.White }
}
