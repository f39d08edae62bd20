/*
 * Immutable description of a crop mask: its shape type, optional freehand points, the shape box
 * size, the box's center and the view size those coordinates belong to. normalizeTo moves the mask
 * into a height-fitted target aspect ratio by shifting x by half the width difference. boundRect
 * and clipPoints move freehand points to a local origin and trim the shape box where it hangs past
 * the top-left. Each transform returns a copy.
 */
package com.jalvidor.livenote.crop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size

data class MaskPath(
    val cropType: CropType = CropType.RECTANGLE,
    val points: List<Offset> = emptyList(),
    val shapeSize: Size = Size(200f, 200f), // 形状尺寸，而非屏幕坐标
    val position: Offset = Offset.Zero, // 中心点屏幕坐标
    val viewSize: Size = Size(300f, 300f)
) {
    /**
     * 归一化到指定坐标系尺寸
     * 模拟：按比例裁剪后等比缩放 → 剪掉左右多余部分 → 坐标偏移
     */
    fun normalizeTo(targetSize: Size): MaskPath {
        // Example: viewSize 300×300 and target 400×200 give scaleY 1.5, scaledWidth 600 and
        // cropOffsetX -150. Every x then grows by 150, and the new viewSize is 600×300. Only x
        // changes; y and shapeSize stay as they are.
        val scaleY = viewSize.height / targetSize.height  // 按高度缩放比例
        val scaledWidth = targetSize.width * scaleY       // 缩放后的宽度
        val cropOffsetX = (viewSize.width - scaledWidth) / 2  // 左右各剪掉一半

        val normalizedPoints = points.map { Offset(it.x - cropOffsetX, it.y) }

        return copy(
            points = normalizedPoints,
            position = Offset(position.x - cropOffsetX, position.y),
            viewSize = Size(scaledWidth, viewSize.height)
        )
    }

    /**
     * 计算多边形裁剪路径的边界框
     * @return 包围所有路径点的矩形边界，点数不足时返回null
     */
    val boundRect: Rect?
        get() {
            // With fewer than four points the result is null, so clipPoints leaves the points
            // unshifted.
            if (points.size < 4) return null
            var minX = viewSize.width; var maxX = 0f
            var minY = viewSize.height; var maxY = 0f
            for (p in points) {
                minX = minOf(minX, p.x)
                maxX = maxOf(maxX, p.x)
                minY = minOf(minY, p.y)
                maxY = maxOf(maxY, p.y)
            }
            // A box of zero width or zero height, such as every point on one vertical line, also
            // gives null.
            if (maxX <= minX || maxY <= minY) return null
            return Rect(minX, minY, maxX, maxY)
        }
    /**
     * 裁剪路径到当前位置的有效边界内
     * 1. 按边界框偏移点坐标：p.x - boundRect.left
     * 2. 尺寸取 minOf(旧size, 新位置范围内size)
     * 3. position 设为 size/2，再加上超出左上边界的偏移
     */
    fun clipPoints(): MaskPath {
        // When a box exists, the points are translated so its top-left corner becomes (0,0);
        // otherwise they pass through unchanged.
        val rect = boundRect
        val clippedPoints: List<Offset>
        if (rect != null) {
            clippedPoints = points.map { p ->
                Offset(p.x - rect.left, p.y - rect.top)
            }
        } else {
            clippedPoints = points
        }

        // Edges of the shape box around its center. Example: position (50,80) with size 200×200
        // gives left -50, top -20, right 150 and bottom 180. The copy then has position (50,80)
        // and size 150×180.
        val left = position.x - shapeSize.width / 2
        val top = position.y - shapeSize.height / 2
        val right = left + shapeSize.width
        val bottom = top + shapeSize.height

        return copy(
            points = clippedPoints,
            position = Offset(
                shapeSize.width / 2 + minOf(left, 0f),
                shapeSize.height / 2 + minOf(top, 0f)
            ),
            shapeSize = Size(minOf(shapeSize.width, right), minOf(shapeSize.height, bottom))
        )
    }
}
