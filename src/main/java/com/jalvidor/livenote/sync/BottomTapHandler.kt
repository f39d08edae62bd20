package com.jalvidor.livenote.sync

import androidx.compose.runtime.MutableState

internal class BottomTapHandler(
    private val lastTapAt: MutableState<Long>,
    private val tapCount: MutableState<Int>,
    private val showAdvancedSync: MutableState<Boolean>
) : () -> Unit {
    // Three taps, each within 800 ms of the last, reveal the advanced sync options.
    override fun invoke() {
        val now = System.currentTimeMillis()
        // A gap of exactly 800 ms still counts. Taps at 0, 500 and 1200 ms reveal.
        if (now - lastTapAt.value > 800L) tapCount.value = 0
        lastTapAt.value = now
        tapCount.value = tapCount.value + 1
        if (tapCount.value >= 3) {
            showAdvancedSync.value = true
            // After a reveal, three more taps are needed.
            tapCount.value = 0
        }
    }
}
