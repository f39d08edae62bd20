/*
 * Holds one recorded pen point with position, time and pressure, which defaults to 1.
 */
package com.jalvidor.livenote.handwriting

import androidx.compose.ui.geometry.Offset

data class StrokeSample(
    val x: Float,
    val y: Float,
    val timestamp: Long = 0L,
    val pressure: Float = DEFAULT_PRESSURE,
) {
    fun toOffset(): Offset = Offset(x, y)

    companion object {
        const val DEFAULT_PRESSURE = 1f
    }
}
