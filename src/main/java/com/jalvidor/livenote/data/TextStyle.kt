package com.jalvidor.livenote.data

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

/**
 * 文本样式。
 */
data class TextStyle(
    val fontSize: Float = 16f,
    val fontColor: Color = Color.Black,
    val textAlign: TextAlign = TextAlign.Start,
    val fontFamily: String = "系统",
)
