/*
 * Steps an auto flip one page at a time after a half-second pause, easing each page's progress
 * through the curve; when the loop ends it clears progress and the flag.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun autoFlipPages(
    scope: CoroutineScope,
    totalPages: Int,
    curve: AnimationCurve,
    perPageDuration: Long,
    isAutoFlipping: MutableState<Boolean>,
    autoBasePage: MutableIntState,
    autoProgress: MutableState<Float?>
) {
    delay(500L)
    var page = 0
    while (scope.isActive && isAutoFlipping.value && page < totalPages - 1) {
        autoBasePage.intValue = page
        val steps = 60
        for (step in 0..steps) {
            if (!scope.isActive || !isAutoFlipping.value) break
            autoProgress.value = calculateCurveValue(step / steps.toFloat(), curve)
            // Each page gets 61 steps, e.g. perPageDuration 3000 waits 50 ms per step; the 1 ms
            // floor keeps very short durations from giving zero-length waits.
            delay((perPageDuration / steps).coerceAtLeast(1L))
        }
        page++
        autoProgress.value = 0f
    }
    autoProgress.value = null
    isAutoFlipping.value = false
}
