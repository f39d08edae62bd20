/*
 * Builds a complete color set from a single background color. from() compares its luminance with
 * 0.45 and hands it to the dark or the light builder. Both builders keep text colors fixed and
 * derive the surface and floating bar by blending the background toward white. Default is built
 * when the companion initializes, so any reader without a provider sees the light variant.
 */
package com.jalvidor.livenote.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** 一套完整的配色。静态 [Default] 为未提供配色时的兜底，运行时由 [from] 派生。 */
data class PaperPalette(
    val background: Color,
    val surface: Color,
    val floatingBar: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val accent: Color,
    /** 图标 tint。 */
    val iconTint: Color,
    val divider: Color,
    val pageEdge: Color,
    val spine: Color,
    val shadow: Color,
    val pageWhite: Color = Color.White,
    /** 当前是否为深色（背景色较深）。 */
    val isDark: Boolean = false,
) {
    companion object {
        /**
         * Seeded from PaperColors.background, whose luminance is about 0.90, so it takes the light
         * branch. Keep the 0.45 cutoff in from() equal to the one in selectionRingColor.
         */
        val Default = from(PaperColors.background)

        /** 由背景色派生整套配色，自动适配亮/暗。 */
        fun from(background: Color): PaperPalette =
            if (background.luminance() < 0.45f) darkPalette(background) else lightPalette(background)

        /**
         * The light surface lifts the background 42% toward white, so a red channel of 0.8 becomes
         * 0.8 + 0.2 × 0.42 = 0.884.
         */
        private fun lightPalette(background: Color): PaperPalette {
            val textPrimary = Color(0xFF2C2C2C)
            val textSecondary = Color(0xFF4A4540)
            val accent = Color(0xFF3D3A3A)
            val surface = blend(background, Color.White, 0.42f)
            val floatingBar = if (background.luminance() > 0.88f) {
                // 极浅背景：使用固定的浅色
                Color(0xFFFAFAF8)
            } else {
                // This uses a stronger lift than the surface (0.55 against 0.42), so here the
                // floating bar is always lighter than the surface.
                blend(background, Color.White, 0.55f)
            }
            // The divider moves 35% from a fixed warm gray toward the background, pageEdge is
            // plain white, and spine reuses textSecondary.
            return PaperPalette(
                background = background,
                surface = surface,
                floatingBar = floatingBar,
                textPrimary = textPrimary,
                textSecondary = textSecondary,
                accent = accent,
                iconTint = textPrimary,
                divider = blend(Color(0xFFE8E4DC), background, 0.35f),
                pageEdge = Color.White,
                spine = textSecondary,
                shadow = Color(0x1A000000),
            )
        }

        /**
         * The dark surfaces lift only 8% and 14% toward white, which keeps the floating bar
         * lighter than the surface.
         */
        private fun darkPalette(background: Color): PaperPalette {
            val textPrimary = Color(0xFFF5F3EE)
            val textSecondary = Color(0xFFB5B5B5)
            val accent = Color(0xFFE8E4DC)
            val surface = blend(background, Color.White, 0.08f)
            val floatingBar = blend(background, Color.White, 0.14f)
            // The divider, pageEdge and spine are translucent white, so how they look depends on
            // what lies beneath them, and isDark is set to true only here.
            return PaperPalette(
                background = background,
                surface = surface,
                floatingBar = floatingBar,
                textPrimary = textPrimary,
                textSecondary = textSecondary,
                accent = accent,
                iconTint = textPrimary,
                divider = Color.White.copy(alpha = 0.14f),
                pageEdge = Color.White.copy(alpha = 0.9f),
                spine = Color.White.copy(alpha = 0.55f),
                shadow = Color(0x66000000),
                isDark = true,
            )
        }
    }
}
