/*
 * Pairs a theme name with its line and background colors.
 */
package com.jalvidor.livenote.component

import androidx.compose.ui.graphics.Color

data class CoverTheme(
    val name: String,
    val line: Color,
    val background: Color,
)
