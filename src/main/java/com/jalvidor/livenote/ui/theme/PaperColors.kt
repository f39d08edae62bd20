package com.jalvidor.livenote.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Fixed light colors. Only Background feeds the derived palettes, as the seed for
 * PaperPalette.Default.
 */
object PaperColors {
    val Background = Color(0xFFF5F3EE)
    val Surface = Color(0xFFFAFAF8)
    val PageWhite = Color(0xFFFFFFFF)
    val TextPrimary = Color(0xFF2C2C2C)
    val TextSecondary = Color(0xFF8A8580)
    val Accent = Color(0xFF3D3A3A)
    val Divider = Color(0xFFE8E4DC)
    val PageEdge = Color(0xFFD4D0C8)
    val Spine = Color(0xFF4A4540)
    val FloatingBar = Color(0xFFFAFAF8)
    val Shadow = Color(0x14000000)
}
