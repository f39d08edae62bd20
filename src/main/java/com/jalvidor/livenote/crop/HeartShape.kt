package com.jalvidor.livenote.crop

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

class HeartShape : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        // Every coordinate is a fraction of size, so the heart fills its bounds and stretches when
        // width and height differ. It starts on the bottom edge.
        val path = Path()
        val width = size.width
        val height = size.height

        // 移动到起始点（归一化坐标）
        path.moveTo(
            0.49824947f * width,
            1f * height
        )

        // 按照原始数据绘制
        HEART_CURVES.forEach { (cp1, cp2, end) ->
            path.cubicTo(
                cp1.x * width, cp1.y * height,
                cp2.x * width, cp2.y * height,
                end.x * width, end.y * height
            )
        }

        path.close()

        return Outline.Generic(path)
    }
}
