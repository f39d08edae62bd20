package com.jalvidor.livenote.handwriting

import android.graphics.Canvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.jalvidor.livenote.editElement.Stroke

/** 笔刷策略：在 Compose 与 Android 画布上绘制一条笔划。 */
interface InkBrush {
    /**
     * density converts stroke coordinates into pixels on the scope.
     */
    fun draw(scope: DrawScope, stroke: Stroke, density: Float)

    /**
     * 在 Android 画布上绘制：[stroke] 的坐标经缩放与偏移映射为 View 像素。
     */
    fun drawOnAndroidCanvas(
        canvas: Canvas,
        stroke: Stroke,
        scaleX: Float,
        scaleY: Float,
        offsetX: Float,
        offsetY: Float,
    )
}
