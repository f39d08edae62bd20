/*
 * Smooths a stroke by first dropping samples closer than 2 units to the last kept one, then
 * interpolating Catmull-Rom curves through the rest. smoothOffsets takes plain offsets through the
 * same path with zero timestamps.
 */
package com.jalvidor.livenote.handwriting

import androidx.compose.ui.geometry.Offset
import kotlin.math.hypot

object StrokeSmoother {

    private const val MIN_POINT_DISTANCE_DP = 2f

    /**
     * Catmull-Rom 平滑。
     */
    fun smooth(
        samples: List<StrokeSample>,
        tension: Float = 0.5f,
        segmentsPerSpan: Int = 4,
    ): List<StrokeSample> {
        if (samples.size < 2) return samples
        val filtered = filterByDistance(samples)
        if (filtered.size < 2) return filtered
        // Two points form a straight line, so they are returned without interpolation.
        if (filtered.size == 2) return filtered

        val result = mutableListOf<StrokeSample>()
        result.add(filtered.first())

        for (i in 0 until filtered.size - 1) {
            // End spans reuse the endpoint as the missing neighbour, keeping the curve inside the
            // first and last samples.
            val p0 = filtered.getOrElse(i - 1) { filtered[i] }
            val p1 = filtered[i]
            val p2 = filtered[i + 1]
            val p3 = filtered.getOrElse(i + 2) { filtered[i + 1] }

            // Each span adds segmentsPerSpan points for t from 1/4 up to 1, so n filtered samples
            // yield 1+4(n-1) outputs, e.g. 3 give 9.
            for (s in 1..segmentsPerSpan) {
                val t = s / segmentsPerSpan.toFloat()
                val x = catmullRom(p0.x, p1.x, p2.x, p3.x, t, tension)
                val y = catmullRom(p0.y, p1.y, p2.y, p3.y, t, tension)
                // Time is interpolated linearly within the span and truncated toward zero.
                val time = lerpLong(p1.timestamp, p2.timestamp, t)
                result.add(StrokeSample(x, y, time))
            }
        }

        return result
    }

    /** 无时间戳平滑 */
    fun smoothOffsets(points: List<Offset>): List<Offset> =
        smooth(points.toSamples()).toOffsets()

    private fun filterByDistance(samples: List<StrokeSample>): List<StrokeSample> {
        if (samples.isEmpty()) return samples
        val result = mutableListOf(samples.first())
        for (i in 1 until samples.size) {
            val last = result.last()
            val current = samples[i]
            val dist = hypot(
                (current.x - last.x).toDouble(),
                (current.y - last.y).toDouble(),
            ).toFloat()
            if (dist >= MIN_POINT_DISTANCE_DP) {
                result.add(current)
            }
        }
        // The final sample is kept even when closer than the gap, so the stroke still ends where
        // the pen lifted.
        if (result.last() != samples.last()) {
            result.add(samples.last())
        }
        return result
    }

    private fun catmullRom(
        p0: Float,
        p1: Float,
        p2: Float,
        p3: Float,
        t: Float,
        tension: Float,
    ): Float {
        val t2 = t * t
        val t3 = t2 * t
        // Uniform Catmull-Rom with a fixed 0.5 factor; t=0 returns p1 and t=1 returns p2, so the
        // curve passes through every kept sample.
        return 0.5f * ((2f * p1) +
            (-p0 + p2) * t +
            (2f * p0 - 5f * p1 + 4f * p2 - p3) * t2 +
            (-p0 + 3f * p1 - 3f * p2 + p3) * t3)
    }

    private fun lerpLong(a: Long, b: Long, t: Float): Long =
        a + ((b - a) * t).toLong()
}
