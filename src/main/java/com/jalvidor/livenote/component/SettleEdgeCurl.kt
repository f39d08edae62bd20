/*
 * Animates the scroll to a target offset with a stiff, non-bouncy spring, then clears the settling
 * state and reports the target page.
 */
package com.jalvidor.livenote.component

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private suspend fun settleEdgeCurl(
    scrollState: ScrollState,
    targetOffset: Int,
    onPageChange: (Int) -> Unit,
    targetPage: Int,
    isSettling: MutableState<Boolean>,
    settleTargetPage: MutableIntState,
) {
    // The resets run even if the animation is cancelled, but an exception then skips onPageChange.
    try {
        scrollState.animateScrollTo(
            value = targetOffset,
            animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 1500f),
        )
    } finally {
        isSettling.value = false
        settleTargetPage.intValue = -1
    }
    onPageChange(targetPage)
}
