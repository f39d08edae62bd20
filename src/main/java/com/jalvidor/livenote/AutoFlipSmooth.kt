/*
 * Flips through all pages as one continuous motion over totalDuration, ticking every 16 ms after a
 * half-second pause. Each tick maps elapsed time to a fractional page count through three phases:
 * an eased start, a linear middle and an eased finish. The count is split into the whole base page
 * and the fractional progress that it writes to the shared states. When the loop ends, it clears
 * progress and the auto-flip flag.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.max

internal suspend fun autoFlipSmooth(
    scope: CoroutineScope,
    totalPages: Int,
    totalDuration: Long,
    isAutoFlipping: MutableState<Boolean>,
    autoBasePage: MutableIntState,
    autoProgress: MutableState<Float?>
) {
    delay(500L)
    val lastPage = totalPages - 1
    // 三段：20% 时间加速，60% 时间匀速，其余时间减速
    val accelDuration = (totalDuration * 0.2f).toLong()
    val maxSpeedDuration = (totalDuration * 0.6f).toLong()
    val decelDuration = totalDuration - accelDuration - maxSpeedDuration

    // The three page shares are 0.2, 0.6 and 0.2 of lastPage, so together they span the whole
    // range, e.g. lastPage 10 gives 2, 6 and 2 pages.
    val accelPages = lastPage * 0.2f
    val maxSpeedPages = lastPage * 0.6f
    val decelPages = accelPages

    val frameInterval = 16L
    var elapsed = 0L
    var accumulatedPages = 0f

    // With totalDuration 10000 the middle phase covers elapsed 2000 to 8000, and elapsed 5000
    // gives localT 0.5, so 2 + 3 = 5 pages.
    while (scope.isActive && isAutoFlipping.value && elapsed <= totalDuration) {
        val currentPages = when {
            elapsed <= accelDuration -> {
                val localT = (elapsed.toFloat() / accelDuration).coerceIn(0f, 1f)
                accelPages * calculateCurveValue(localT, AnimationCurve.EaseIn)
            }
            elapsed <= accelDuration + maxSpeedDuration -> {
                val localT =
                    ((elapsed - accelDuration).toFloat() / maxSpeedDuration).coerceIn(0f, 1f)
                accelPages + maxSpeedPages * localT
            }
            else -> {
                val localT =
                    ((elapsed - accelDuration - maxSpeedDuration).toFloat() /
                            decelDuration).coerceIn(0f, 1f)
                accelPages + maxSpeedPages +
                        decelPages * calculateCurveValue(localT, AnimationCurve.EaseOut)
            }
        }
        // Keeping the running maximum means the shown position never moves backward, even if a
        // later tick computes a smaller count.
        accumulatedPages = max(currentPages, accumulatedPages)
        val absolutePages = (0f + accumulatedPages).coerceIn(0f, lastPage.toFloat())
        // The whole part becomes the base page and the remainder becomes the progress, e.g. 5.5
        // pages gives base page 5 and progress 0.5.
        autoBasePage.intValue = absolutePages.toInt()
        autoProgress.value = (absolutePages - autoBasePage.intValue).coerceIn(0f, 1f)
        delay(frameInterval)
        elapsed += frameInterval
    }
    autoProgress.value = null
    isAutoFlipping.value = false
}
