package com.jalvidor.livenote.ui.theme

/**
 * 浮窗专用固定配色 - 不受主题影响
 * 直接从 PaperColors 桥接
 */
object FixedPanelColors {
    /**
     * Uses pageWhite, not the PaperColors.background behind pageBackground.
     */
    val background = PaperColors.pageWhite
    val textPrimary = PaperColors.textPrimary
    val textSecondary = PaperColors.textSecondary
    val accent = PaperColors.accent
    val divider = PaperColors.divider
}
