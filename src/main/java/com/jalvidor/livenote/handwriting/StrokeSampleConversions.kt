/*
 * Converts between Compose offsets and stroke samples; missing timestamps become 0, pressure takes
 * the default, and converting back to offsets drops both.
 */
package com.jalvidor.livenote.handwriting

import androidx.compose.ui.geometry.Offset

fun Offset.toSample(timestamp: Long = 0L): StrokeSample =
    StrokeSample(x = x, y = y, timestamp = timestamp)

fun List<Offset>.toSamples(timestamps: List<Long>? = null): List<StrokeSample> =
    mapIndexed { i, p ->
        StrokeSample(x = p.x, y = p.y, timestamp = timestamps?.getOrNull(i) ?: 0L)
    }

fun List<StrokeSample>.toOffsets(): List<Offset> = map { it.toOffset() }
