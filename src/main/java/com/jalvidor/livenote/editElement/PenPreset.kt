package com.jalvidor.livenote.editElement

import androidx.compose.ui.graphics.Color

/** 画笔预设（存储形式见 PenPresetDto）。 */
data class PenPreset(
    val id: String,
    val name: String,
    val style: PenStyle = PenStyle.PEN,
    val color: Color,
    val width: Float,
    val opacity: Float = 1f,
    val isBuiltIn: Boolean = false,
    val pressureSensitivity: Float = 1f,
)
