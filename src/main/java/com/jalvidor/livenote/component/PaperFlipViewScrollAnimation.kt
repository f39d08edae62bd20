/*
 * Animates a scroll to the target, then clears the caller's animating flag.
 */
package com.jalvidor.livenote.component

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

internal suspend fun animatePaperFlipView(
    scrollState: ScrollState,
    target: Int,
    isAnimating: MutableState<Boolean>
) {
    scrollState.animateScrollTo(target)
    isAnimating.value = false
}
