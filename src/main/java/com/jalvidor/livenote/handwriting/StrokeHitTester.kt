/*
 * Hit-tests handwriting strokes against a tap point or a lasso polygon, using each stroke's
 * resolved samples. Point tests measure distance to each segment between consecutive samples
 * through EraserEngine and keep the nearest stroke within a threshold. Lasso tests select a stroke
 * when any one of its samples lies inside the polygon. touchesSelectedGroup runs the point test on
 * the selected strokes only, then falls back to sample distance.
 */
package com.jalvidor.livenote.handwriting

import androidx.compose.ui.geometry.Offset
import com.jalvidor.livenote.editElement.Stroke
import kotlin.math.hypot

object StrokeHitTester {

    fun findStrokeAt(
        strokes: List<Stroke>,
        point: Offset,
        thresholdDp: Float = 12f
    ): Stroke? {
        var best: Stroke? = null
        // Starting at the threshold means strokes farther away are never reported.
        var bestDist = thresholdDp
        // Topmost strokes first; the closest stroke within the threshold wins.
        for (stroke in strokes.asReversed()) {
            val samples = stroke.resolvedSamples()
            // With zero or one sample this range is empty, so single-point strokes are handled
            // below.
            for (i in 0 until samples.size - 1) {
                val d = EraserEngine.distancePointToSegment(
                    point,
                    samples[i].toOffset(),
                    samples[i + 1].toOffset()
                )
                // Strict less-than keeps the earlier-visited, topmost stroke on ties.
                if (d < bestDist) {
                    bestDist = d
                    best = stroke
                }
            }
            if (samples.size == 1) {
                val d = hypot(point.x - samples[0].x, point.y - samples[0].y)
                if (d < bestDist) {
                    bestDist = d
                    best = stroke
                }
            }
        }
        return best
    }

    fun findStrokesInPolygon(
        strokes: List<Stroke>,
        polygon: List<Offset>
    ): Set<String> {
        // Fewer than three points cannot enclose an area, so nothing is selected.
        if (polygon.size < 3) return emptySet()
        val closed = closePolygon(polygon)
        return strokes
            .filter { stroke ->
                val samples = stroke.resolvedSamples()
                // Partial overlap counts: one enclosed sample selects the whole stroke.
                samples.any { sample ->
                    isPointInsidePolygon(sample.toOffset(), closed)
                }
            }
            .mapNotNull { it.id }
            .toSet()
    }

    // Ray casting: toggles on every polygon edge crossed by a horizontal ray from the point.
    fun isPointInsidePolygon(
        point: Offset,
        polygon: List<Offset>
    ): Boolean {
        if (polygon.size < 3) return false
        var inside = false
        var j = polygon.lastIndex
        for (i in polygon.indices) {
            val pi = polygon[i]
            val pj = polygon[j]
            // Counts only edges whose endpoints lie on opposite sides of the point's y. The
            // half-open test counts a shared vertex once.
            if ((pi.y > point.y) != (pj.y > point.y)) {
                // Small epsilon guards against division by zero on horizontal edges.
                val intersectX = (pj.x - pi.x) * (point.y - pi.y) /
                    (pj.y - pi.y + 1e-6f) + pi.x
                if (point.x < intersectX) inside = !inside
            }
            j = i
        }
        return inside
    }

    fun touchesSelectedGroup(
        strokes: List<Stroke>,
        selectedIds: Set<String>,
        point: Offset,
        thresholdDp: Float = 12f
    ): Boolean {
        if (selectedIds.isEmpty()) return false
        val selected = strokes.filter { it.id in selectedIds }
        val hit = findStrokeAt(selected, point, thresholdDp)
        if (hit != null) return true

        // Fall back to checking proximity to individual sample points.
        return selected.any { stroke ->
            stroke.resolvedSamples().any { sample ->
                hypot(
                    sample.x - point.x,
                    sample.y - point.y
                ) <= thresholdDp
            }
        }
    }

    private fun closePolygon(polygon: List<Offset>): List<Offset> {
        return polygon
    }
}
