/*
 * Turns sampled stroke points into per-sample half-widths and drawable geometry. Callers pair one
 * width function's output, indexed in step with the samples, with the same samples in buildRibbon.
 * The pen and fountain functions taper both ends and thin the stroke at speed, while the monoline
 * one stays constant. buildRibbon scales everything by density and offsets each point along a
 * normal taken from neighbouring samples. interpolateAlongPath instead resamples the polyline at a
 * fixed spacing, keeping unscaled coordinates.
 */
package com.jalvidor.livenote.handwriting

import androidx.compose.ui.geometry.Offset
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * 把 stroke 采样点扩张为可渲染的宽度，纯算法层，与 UI 解耦。
 *
 * 两类输出：
 * - [buildRibbon]：沿路径两侧生成偏移点（左/右两条边）。
 * - [interpolateAlongPath]：沿路径以固定间距重采样，输出离散锚点+切线角。
 */
object StrokeMeshBuilder {

    /**
     * 单点的左右偏移（像素）。
     */
    data class RibbonPoint(val left: Offset, val right: Offset)

    /**
     * 计算每个采样点的笔画半宽（以 dp 为单位）。
     *
     * 计算因子：
     * - 速度：相邻点速度越快，线宽越细
     * - 提按：起笔、收笔两端做 smoothstep 由细到粗的过渡（下限 0.05）
     *
     * @param samples 流式接笔而来的采样点
     * @param baseHalfWidth 基础半宽（dp，不含 density 因子）
     * @param taperFraction 两端过渡所占采样点的比例
     */
    fun halfWidthsForPen(
        samples: List<StrokeSample>,
        baseHalfWidth: Float,
        taperFraction: Float = 0.15f
    ): List<Float> {
        if (samples.isEmpty()) return emptyList()
        val total = samples.size
        val out = ArrayList<Float>(total)

        samples.forEachIndexed { i, sample ->
            // 提按：起笔(i 小)与收笔(i 大)两端逐渐变细
            val pressureMul = when {
                // Head taper covers n = max(1, (total * taperFraction).toInt()) samples; with 20
                // samples and 0.15, n = 3, so i = 0, 1, 2 get smoothstep 0, 0.259 and 0.741, and
                // the first is lifted to the 0.05 floor.
                i < (total * taperFraction).toInt().coerceAtLeast(1) -> {
                    val t = i.toFloat() / (total * taperFraction).toInt().coerceAtLeast(1)
                    smoothstep(t)
                }
                // Samples after the tip index count down toward the end, so t = (total - 1 - i) /
                // (total - 1 - tip) reaches 0 at the last sample, which also lands on the floor;
                // the denominator is kept at least 1.
                i > (total * (1f - taperFraction)).toInt().coerceAtMost(total - 1) -> {
                    val tip = (total * (1f - taperFraction)).toInt().coerceAtMost(total - 1)
                    val t = (total - 1 - i).toFloat() / (total - 1 - tip).toFloat().coerceAtLeast(1f)
                    smoothstep(t)
                }
                else -> 1f
            }.coerceIn(0.05f, 1f)

            // 速度因子：timestamp 有效时根据相邻点速度调整线宽
            var velocityMul = 1f
            // Speed is used only when both this and the previous timestamp are positive; dt is
            // floored at 1 so equal or reversed timestamps cannot divide by zero or go negative.
            // Example: speed 1.25 gives 1 - 0.5 = 0.5, then 0.65 + 0.175 = 0.825; any speed of 2.5
            // or more gives 0.65.
            if (sample.timestamp > 0 && i > 0 && samples[i - 1].timestamp > 0) {
                val prev = samples[i - 1]
                val dt = (sample.timestamp - prev.timestamp).coerceAtLeast(1L).toFloat()
                val dist = hypot(
                    (sample.x - prev.x).toDouble(),
                    (sample.y - prev.y).toDouble()
                ).toFloat()
                val speed = dist / dt
                // 快时略细：随速度线性减小，最低为 0.65 倍
                velocityMul = 1f - (speed / 2.5f).coerceIn(0f, 1f)
                velocityMul = 0.65f + 0.35f * velocityMul
            }

            val w = baseHalfWidth * pressureMul * velocityMul
            // Every pen width is at least 0.5, whatever baseHalfWidth is.
            out.add(w.coerceAtLeast(0.5f))
        }
        return out
    }

    /**
     * Returns one entry per sample, all equal to baseHalfWidth raised to at least 0.25.
     */
    fun halfWidthsForMonoline(samples: List<StrokeSample>, baseHalfWidth: Float): List<Float> =
        List(samples.size) { baseHalfWidth.coerceAtLeast(0.25f) }

    /**
     * Same shape as halfWidthsForPen, but the taper floor is 0.02, speed saturates at 3.5 and the
     * multiplier spans 0.35 to 1, so fast strokes thin more; speed 1.75 gives 0.35 + 0.65 * 0.5 =
     * 0.675. Widths floor at 0.3.
     */
    fun halfWidthsForFountain(
        samples: List<StrokeSample>,
        baseHalfWidth: Float,
        taperFraction: Float = 0.20f
    ): List<Float> {
        if (samples.isEmpty()) return emptyList()
        val total = samples.size
        val out = ArrayList<Float>(total)

        samples.forEachIndexed { i, sample ->
            val pressureMul = when {
                i < (total * taperFraction).toInt().coerceAtLeast(1) -> {
                    val t = i.toFloat() / (total * taperFraction).toInt().coerceAtLeast(1)
                    smoothstep(t)
                }
                i > (total * (1f - taperFraction)).toInt().coerceAtMost(total - 1) -> {
                    val tip = (total * (1f - taperFraction)).toInt().coerceAtMost(total - 1)
                    val t = (total - 1 - i).toFloat() / (total - 1 - tip).toFloat().coerceAtLeast(1f)
                    smoothstep(t)
                }
                else -> 1f
            }.coerceIn(0.02f, 1f)

            var velocityMul = 1f
            if (sample.timestamp > 0 && i > 0 && samples[i - 1].timestamp > 0) {
                val prev = samples[i - 1]
                val dt = (sample.timestamp - prev.timestamp).coerceAtLeast(1L).toFloat()
                val dist = hypot(
                    (sample.x - prev.x).toDouble(),
                    (sample.y - prev.y).toDouble()
                ).toFloat()
                val speed = dist / dt
                velocityMul = 1f - (speed / 3.5f).coerceIn(0f, 1f)
                velocityMul = 0.35f + 0.65f * velocityMul
            }

            val width = baseHalfWidth * pressureMul * velocityMul
            out.add(width.coerceAtLeast(0.3f))
        }
        return out
    }

    // ---------- Ribbon 偏移点 ----------

    fun buildRibbon(
        samples: List<StrokeSample>,
        halfWidths: List<Float>,
        density: Float
    ): List<RibbonPoint> {
        // With fewer than two samples there is no ribbon at all.
        if (samples.size < 2) return emptyList()
        val out = ArrayList<RibbonPoint>(samples.size)
        samples.forEachIndexed { i, sample ->
            val tangent = tangentAt(samples, i)
            // A short width list reuses its last entry, and an empty one uses 2, before scaling by
            // density.
            val hw = (halfWidths.getOrNull(i) ?: halfWidths.lastOrNull() ?: 2f) * density
            // 法向量 = 切线右转 90°
            val nx = -tangent.y
            val ny = tangent.x
            val left = Offset((sample.x * density + nx * hw), (sample.y * density + ny * hw))
            val right = Offset((sample.x * density - nx * hw), (sample.y * density - ny * hw))
            out.add(RibbonPoint(left = left, right = right))
        }
        return out
    }

    // ---------- 路径重采样 ----------

    /**
     * 沿 stroke 以 [spacingDp] 为间距重采样，输出离散位置+角度。
     */
    fun interpolateAlongPath(
        samples: List<StrokeSample>,
        spacingDp: Float
    ): List<Pair<Offset, Float>> {
        // Fewer than two samples come back unchanged with angle 0.
        if (samples.size < 2) return samples.map { Offset(it.x, it.y) to 0f }
        val result = ArrayList<Pair<Offset, Float>>()
        // carried is how far into the next segment the next point falls, keeping spacing even
        // across corners. With spacing 4 and a 10-long segment, points land at 0, 4 and 8, and the
        // next segment starts at 2.
        var carried = 0f
        for (i in 0 until samples.size - 1) {
            val a = samples[i]
            val b = samples[i + 1]
            val dx = b.x - a.x
            val dy = b.y - a.y
            val segLen = kotlin.math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
            // Near-zero segments are skipped without changing carried, so repeated points add
            // nothing.
            if (segLen < 0.001f) continue
            val angle = kotlin.math.atan2(dy.toDouble(), dx.toDouble()).toFloat()
            var t = carried
            while (t < segLen) {
                val ratio = t / segLen
                val px = a.x + dx * ratio
                val py = a.y + dy * ratio
                result.add(Offset(px, py) to angle)
                t += spacingDp
            }
            carried = t - segLen
        }
        // The final sample is always appended, even if it lies closer than one spacing to the
        // point before.
        val last = samples.last()
        result.add(Offset(last.x, last.y) to tangentAngle(samples, samples.size - 1))
        return result
    }

    // ---------- 工具 ----------

    private fun tangentAt(samples: List<StrokeSample>, index: Int): Offset {
        val angle = tangentAngle(samples, index)
        return Offset(cos(angle), sin(angle))
    }

    /**
     * Central difference over the neighbours, one-sided at either end; if they coincide, atan2(0,
     * 0) yields 0.
     */
    private fun tangentAngle(samples: List<StrokeSample>, index: Int): Float {
        val prevIndex = (index - 1).coerceAtLeast(0)
        val nextIndex = (index + 1).coerceAtMost(samples.lastIndex)
        val prev = samples[prevIndex]
        val next = samples[nextIndex]
        val dx = next.x - prev.x
        val dy = next.y - prev.y
        return atan2(dy.toDouble(), dx.toDouble()).toFloat()
    }

    /**
     * Clamped cubic 3c² - 2c³, rising from 0 to 1 with zero slope at both ends.
     */
    private fun smoothstep(t: Float): Float {
        val c = t.coerceIn(0f, 1f)
        return c * c * (3f - 2f * c)
    }
}
