/*
 * Memoizes smoothed samples per stroke in an unsynchronized map, keyed by stroke id plus a content
 * hash, so changed samples, width, style or colour miss the cache.
 */
package com.jalvidor.livenote.handwriting

import com.jalvidor.livenote.editElement.Stroke

object StrokeRenderCache {

    private val smoothCache = mutableMapOf<String, List<StrokeSample>>()

    fun smoothed(stroke: Stroke): List<StrokeSample> {
        val key = buildKey(stroke)
        return smoothCache.getOrPut(key) {
            val source = stroke.resolvedSamples()
            StrokeSmoother.smooth(source)
        }
    }

    fun invalidate(strokeId: String?) {
        if (strokeId == null) return
        // Drops every entry for this id whatever its hash; strokes without an id are stored under
        // "noid" and only clear() removes them.
        smoothCache.keys.removeAll { it.startsWith("$strokeId:") }
    }

    fun clear() {
        smoothCache.clear()
    }

    private fun buildKey(stroke: Stroke): String {
        val id = stroke.id ?: "noid"
        val samples = stroke.resolvedSamples()
        val hash = samples.fold(samples.size) { h, s ->
            (h * 31 + s.x.toBits()) * 31 + s.y.toBits()
        }
        return "$id:$hash:${stroke.width}:${stroke.style}:${stroke.color.value}"
    }
}
