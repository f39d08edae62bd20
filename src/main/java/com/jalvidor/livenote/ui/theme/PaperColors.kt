/*
 * Fixed light color constants: PaperPalette.Default is seeded from background, and several of
 * these values reappear as literals in lightPalette.
 */
package com.jalvidor.livenote.ui.theme

import androidx.compose.ui.graphics.Color

object PaperColors {
    val background = Color(0xFFF5F3EE)
    val surface = Color(0xFFFAFAF8)
    val pageWhite = Color(0xFFFFFFFF)
    val textPrimary = Color(0xFF2C2C2C)
    val textSecondary = Color(0xFF8A8580)
    val accent = Color(0xFF3D3A3A)
    val divider = Color(0xFFE8E4DC)
    val PageEdge = Color(0xFFD4D0C8)
    val Spine = Color(0xFF4A4540)
    val FloatingBar = Color(0xFFFAFAF8)
    val Shadow = Color(0x14000000)
}
