package com.jalvidor.livenote.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

val PageBackground = PaperColors.background
val PageBackgroundDark = Color(0xFF1A1B1E)
/**
 * ARGB black at alpha 0x14 (20/255, about 8%) opacity.
 */
val CardShadow = Color(0x14000000)
val CardHighlight = PaperColors.surface
