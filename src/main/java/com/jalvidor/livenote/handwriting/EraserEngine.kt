/*
 * Erases handwriting strokes along an eraser path of sample points, either dropping each stroke
 * the path touches or cutting strokes into the parts it missed. The public entry routes by
 * EraserMode and returns strokes to take out plus new pieces to put in, leaving the input list
 * unchanged. A hit always means a distance strictly below the radius, measured with
 * distancePointToSegment.
 */
package com.jalvidor.livenote.handwriting

import androidx.compose.ui.geometry.Offset
import com.jalvidor.livenote.editElement.Stroke
import java.util.UUID
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * 擦除算法集中处理。
 */
object EraserEngine {

    /**
     * Result of one erase pass: strokes to drop and strokes to insert; whole-stroke mode always
     * leaves added empty.
     */
    data class EraseResult(
        val removed: List<Stroke>,
        val added: List<Stroke>,
    )

    /**
     * @param strokes 待擦除的全部笔划（本算法不依赖索引）
     * @param eraserPath 橡皮采样点
     * @param radiusDp 命中半径
     */
    fun eraseAlongPath(
        strokes: List<Stroke>,
        eraserPath: List<Offset>,
        radiusDp: Float,
        mode: EraserMode = EraserMode.PATH,
    ): EraseResult =
        if (eraserPath.isEmpty()) EraseResult(emptyList(), emptyList())
        else when (mode) {
            EraserMode.STROKE -> eraseWholeStrokes(strokes, eraserPath, radiusDp)
            EraserMode.PATH -> eraseBySegment(strokes, eraserPath, radiusDp)
        }

    /** 整笔擦除：任一采样点落入橡皮带即移除整条笔划。 */
    private fun eraseWholeStrokes(
        strokes: List<Stroke>,
        eraserPath: List<Offset>,
        radiusDp: Float,
    ): EraseResult {
        val removed = mutableListOf<Stroke>()
        for (s in strokes) {
            val samples = s.resolvedSamples().toOffsets()
            if (samples.isEmpty()) continue
            // The eraser's sample points and the segments between them are tested, with a strict
            // less-than against the radius.
            val hit = samples.any { p ->
                eraserPath.any { e -> hypot(p.x - e.x, p.y - e.y) < radiusDp } ||
                    eraserPath.zipWithNext().any { (a, b) -> distancePointToSegment(p, a, b) < radiusDp }
            }
            if (hit) removed.add(s)
        }
        return EraseResult(removed, emptyList())
    }

    /** 按线段分段擦除：橡皮带命中的线段打断，保留未被擦掉的前后片段。 */
    private fun eraseBySegment(
        strokes: List<Stroke>,
        eraserPath: List<Offset>,
        radiusDp: Float,
    ): EraseResult {
        val removed = mutableListOf<Stroke>()
        val added = mutableListOf<Stroke>()

        for (s in strokes) {
            val samples = s.resolvedSamples()
            // A stroke without samples cannot be hit and stays as it is.
            if (samples.isEmpty()) continue
            val pieces = splitStrokeByEraser(s, samples, eraserPath, radiusDp)
            // An empty piece list means every segment, or the lone sample, was hit, so the stroke
            // goes away entirely.
            if (pieces.isEmpty()) {
                removed.add(s)
            } else if (pieces.size == 1 && pieces[0].samples == s.samples) {
                // 未命中，原样保留
            } else {
                // Any other outcome replaces the original with its surviving pieces, even when
                // only one piece is left.
                removed.add(s)
                added.addAll(pieces)
            }
        }
        return EraseResult(removed, added)
    }

    private fun splitStrokeByEraser(
        stroke: Stroke,
        samples: List<StrokeSample>,
        eraserPath: List<Offset>,
        radiusDp: Float,
    ): List<Stroke> {
        // A single-sample stroke has no segment, so only its point is tested, and only against the
        // eraser's points.
        if (samples.size == 1) {
            val p = samples.first().toOffset()
            val isHit = eraserPath.any { e -> hypot(p.x - e.x, p.y - e.y) < radiusDp }
            return if (isHit) emptyList() else listOf(stroke)
        }

        val pieces = mutableListOf<List<StrokeSample>>()
        var current = mutableListOf<StrokeSample>()
        for (i in 0 until samples.lastIndex) {
            val p0 = samples[i].toOffset()
            val p1 = samples[i + 1].toOffset()
            // A hit segment ends the current run, and runs shorter than two samples are dropped;
            // with samples A to E and only B–C hit, the pieces are [A, B] and [C, D, E].
            if (segmentHitByEraser(p0, p1, eraserPath, radiusDp)) {
                if (current.size >= 2) {
                    pieces.add(current.toMutableList())
                }
                current = mutableListOf()
            } else {
                // Starting a run adds the segment's first sample once; later segments add only
                // their end sample, so shared points are not duplicated.
                if (current.isEmpty()) current.add(samples[i])
                current.add(samples[i + 1])
            }
        }
        if (current.size >= 2) pieces.add(current)

        return pieces.map { pieceSamples ->
            stroke.copy(
                id =
                    if (pieceSamples.size == samples.size && pieceSamples == samples) {
                        stroke.id
                    } else {
                        "s_${UUID.randomUUID()}"
                    },
                samples = pieceSamples,
                points = pieceSamples.toOffsets(),
            )
        }
    }

    /**
     * Here only the eraser's sample points are measured against the stroke segment; the spans
     * between eraser points are not, unlike in whole-stroke mode.
     */
    private fun segmentHitByEraser(
        p0: Offset,
        p1: Offset,
        eraserPath: List<Offset>,
        radiusDp: Float,
    ): Boolean =
        eraserPath.any { e ->
            distancePointToSegment(e, p0, p1) < radiusDp
        }

    fun distancePointToSegment(p: Offset, a: Offset, b: Offset): Float {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val len2 = dx * dx + dy * dy
        // A segment shorter than about 0.001 units is treated as a point, avoiding division by a
        // near-zero length.
        if (len2 < 1e-6f) return hypot(p.x - a.x, p.y - a.y)
        var t = ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2
        // Clamping to [0, 1] picks the nearest endpoint when the projection falls outside; for
        // a=(0,0), b=(10,0), p=(15,3), t=1.5 becomes 1 and the distance is about 5.83, while
        // p=(4,3) gives t=0.4 and distance 3.
        t = max(0f, min(1f, t))
        val cx = a.x + t * dx
        val cy = a.y + t * dy
        return hypot(p.x - cx, p.y - cy)
    }
}
