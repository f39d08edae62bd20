package com.jalvidor.livenote.editElement

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.jalvidor.livenote.handwriting.StrokeSample
import com.jalvidor.livenote.handwriting.toOffsets

/** 一条笔迹：采样点（带时间戳）与其坐标、颜色（含不透明度）、宽度和笔型。 */
data class Stroke(
    val samples: List<StrokeSample> = emptyList(),
    val points: List<Offset> = samples.toOffsets(),
    val color: Color,
    val width: Float,
    val style: PenStyle = PenStyle.PEN,
    val id: String? = null,
)
