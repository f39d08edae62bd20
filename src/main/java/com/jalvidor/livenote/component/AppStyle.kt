package com.jalvidor.livenote.component

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.jalvidor.livenote.R
import com.jalvidor.livenote.ui.theme.PaperColors

/**
 * Shared mutable style seeded from PaperColors. Reassigning any field changes it for every later
 * reader, not only one screen.
 */
object AppStyle {
    var buttonColor: Color = PaperColors.accent
    var backgroundColor = PaperColors.background
    var textColor: Color = PaperColors.textPrimary
    var textFont: FontFamily = FontFamily(
        Font(
            R.font.alimama_fangyuanti_vf_thin_2,
            weight = FontWeight.Normal
        )
    )

    var themeColor: Color = PaperColors.accent
    var decorateBackground = PaperColors.surface
}
