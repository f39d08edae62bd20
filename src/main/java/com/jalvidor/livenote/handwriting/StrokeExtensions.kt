/*
 * Derives samples from a stroke's plain points when it has none, so hit testing can always read
 * samples.
 */
package com.jalvidor.livenote.handwriting

import com.jalvidor.livenote.editElement.Stroke

fun Stroke.resolvedSamples(): List<StrokeSample> {
    if (samples.isNotEmpty()) return samples
    // Derived samples get timestamp 0, since plain points carry no timing.
    return points.map { StrokeSample(x = it.x, y = it.y, timestamp = 0L) }
}

fun Stroke.withSamplesFromPoints(timestamps: List<Long>? = null): Stroke {
    // Existing samples are kept and the given timestamps ignored.
    if (samples.isNotEmpty()) return this
    return copy(samples = points.toSamples(timestamps))
}
