package com.jalvidor.livenote.data

import androidx.compose.ui.graphics.Color
import kotlin.ranges.coerceIn

/**
 * 将 Compose Color 转换为十六进制颜色值
 */
private fun Color.toColorHex(): String {
    val r = (this.red * 255).toInt().coerceIn(0, 255)
    val g = (this.green * 255).toInt().coerceIn(0, 255)
    val b = (this.blue * 255).toInt().coerceIn(0, 255)
    // Alpha is dropped. Channels are truncated, so 0.5 becomes 127.
    return String.format("#%02X%02X%02X", r, g, b)
}

/**
 * 将十六进制颜色字符串转换为 Compose Color，解析失败时返回白色
 */
internal fun parseColorHex(hex: String): Color {
    return try {
        val colorInt = android.graphics.Color.parseColor(hex)
        // Alpha in the parsed string is discarded, so the result is always opaque.
        Color(
            red = ((colorInt shr 16) and 0xFF) / 255f,
            green = ((colorInt shr 8) and 0xFF) / 255f,
            blue = (colorInt and 0xFF) / 255f
        )
    } catch (e: Exception) {
        Color.White
    }
}
