package com.jalvidor.livenote.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Fixed dialog colors, not affected by theme changes
 */
object FixedDialogColors {
    /**
     * Unlike FixedPanelColors, these are literals, not bridged from PaperColors.
     */
    val textPrimary = Color(0xFF2C2C2C)
    val textSecondary = Color(0xFF8A8580)
    val accent = Color(0xFF3D3A3A)
    val background = Color(0xFFFFFFFF)
}
