/*
 * Top-level color constants: the page background and card highlight come from PaperColors, while
 * the dark page background and card shadow are fixed literals.
 */
package com.jalvidor.livenote.ui.theme

import androidx.compose.ui.graphics.Color

val purple80 = Color(0xFFD0BCFF)
val purpleGrey80 = Color(0xFFCCC2DC)
val pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

val pageBackground = PaperColors.background
val pageBackgroundDark = Color(0xFF1A1B1E)
val CardShadow = Color(0x14000000)
val CardHighlight = PaperColors.surface
