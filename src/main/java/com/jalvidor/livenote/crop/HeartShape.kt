/*
 * Draws a heart by scaling fixed, normalized cubic Bézier segments to the layout size. Each Triple
 * in HEART_CURVES holds control point 1, control point 2 and the end point, all as fractions of
 * width and height. createOutline multiplies them by the current size and chains them from a start
 * at the bottom tip. The data is nearly mirror-symmetric about x = 0.5; for example, the two top
 * lobes peak at x≈0.2419 and x≈0.7580.
 */
package com.jalvidor.livenote.crop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * Holds no state, so one instance serves any size, and all of the geometry comes from
 * HEART_CURVES.
 */
class HeartShape : Shape {
    /**
     * x is scaled by width and y by height independently, so a non-square size stretches the
     * heart. The data spans 0..1 on both axes, so the curve touches all four edges of the bounds.
     */
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val path = Path()
        // Example: for a 200×100 size the start point (0.49824947, 1) maps to about (99.65, 100),
        // the bottom tip.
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

        // The last segment ends at x≈0.49997, while the path began at x≈0.49825, both on the
        // bottom edge. close() therefore adds a straight piece about 0.0017 of the width long,
        // about 0.34 px for a 200-pixel-wide shape.
        path.close()

        return Outline.Generic(path)
    }
}

/**
 * 心形的三次贝塞尔段（控制点1、控制点2、终点），坐标为宽高的比例，起点为 (0.49824947, 1)。
 * 与 ImageCropScreen 中 createShapePath 的 HEART 数据相同，保存时的遮罩与显示的形状一致。
 */
internal val HEART_CURVES: List<Triple<Offset, Offset, Offset>> = listOf(
    Triple(Offset(0.49824947f, 1.0f), Offset(0.4943278f, 0.9977404f), Offset(0.48821646f, 0.9932084f)),
    Triple(Offset(0.42397287f, 0.945948f), Offset(0.36263654f, 0.89441097f), Offset(0.30419508f, 0.83861f)),
    Triple(Offset(0.24575359f, 0.7828091f), Offset(0.19370802f, 0.7244932f), Offset(0.14804597f, 0.6636879f)),
    Triple(Offset(0.10238393f, 0.6028698f), Offset(0.06629718f, 0.54108155f), Offset(0.03977336f, 0.47832304f)),
    Triple(Offset(0.0132619105f, 0.4155645f), Offset(0.0f, 0.35357198f), Offset(0.0f, 0.2923454f)),
    Triple(Offset(0.0f, 0.23388909f), Offset(0.010564992f, 0.18277332f), Offset(0.031694975f, 0.13901088f)),
    Triple(Offset(0.05282496f, 0.095261194f), Offset(0.08153848f, 0.061149977f), Offset(0.11786028f, 0.036689986f)),
    Triple(Offset(0.15418208f, 0.012229996f), Offset(0.19553895f, 0.0f), Offset(0.24191852f, 0.0f)),
    Triple(Offset(0.2794032f, 0.0f), Offset(0.31176624f, 0.007251187f), Offset(0.33903232f, 0.021766327f)),
    Triple(Offset(0.3662984f, 0.03628147f), Offset(0.3894944f, 0.054486033f), Offset(0.4086326f, 0.076405555f)),
    Triple(Offset(0.42775846f, 0.09832508f), Offset(0.44391522f, 0.120206304f), Offset(0.45707816f, 0.1420237f)),
    Triple(Offset(0.46532977f, 0.155875f), Offset(0.47261637f, 0.16529644f), Offset(0.47895044f, 0.17028801f)),
    Triple(Offset(0.48528448f, 0.17527957f), Offset(0.49228656f, 0.17776899f), Offset(0.49996907f, 0.17776899f)),
    Triple(Offset(0.5076887f, 0.17776899f), Offset(0.5145918f, 0.17516468f), Offset(0.52067846f, 0.16996884f)),
    Triple(Offset(0.5267527f, 0.16476025f), Offset(0.5341259f, 0.15545371f), Offset(0.5428105f, 0.1420237f)),
    Triple(Offset(0.556827f, 0.120589286f), Offset(0.57340443f, 0.09891232f), Offset(0.59254265f, 0.07698003f)),
    Triple(Offset(0.6116685f, 0.055060513f), Offset(0.63466656f, 0.03675382f), Offset(0.6615491f, 0.022047184f)),
    Triple(Offset(0.6884317f, 0.0073533165f), Offset(0.7205844f, 0.0f), Offset(0.7580196f, 0.0f)),
    Triple(Offset(0.8044116f, 0.0f), Offset(0.8458674f, 0.012229996f), Offset(0.8824119f, 0.036689986f)),
    Triple(Offset(0.918944f, 0.061149977f), Offset(0.94766986f, 0.095261194f), Offset(0.96860194f, 0.13901088f)),
    Triple(Offset(0.98953396f, 0.18277332f), Offset(1.0f, 0.23388909f), Offset(1.0f, 0.2923454f)),
    Triple(Offset(1.0f, 0.35357198f), Offset(0.9867505f, 0.4155645f), Offset(0.96022666f, 0.47832304f)),
    Triple(Offset(0.9337028f, 0.54108155f), Offset(0.8976037f, 0.6028698f), Offset(0.8519293f, 0.6636879f)),
    Triple(Offset(0.80625486f, 0.7244932f), Offset(0.75418454f, 0.7828091f), Offset(0.6957554f, 0.83861f)),
    Triple(Offset(0.63731396f, 0.89441097f), Offset(0.5759653f, 0.945948f), Offset(0.51173407f, 0.9932084f)),
    Triple(Offset(0.50561035f, 0.9977404f), Offset(0.50168866f, 1.0f), Offset(0.49996907f, 1.0f)),
)
