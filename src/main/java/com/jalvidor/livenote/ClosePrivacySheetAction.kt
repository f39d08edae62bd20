/*
 * Hides the privacy sheet at once by clearing its flag, with no hide animation.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableState

/**
 * 同步入口：仅把 [showPrivacy] 设为 false（不触发动画）。
 */
class ClosePrivacySheetAction(
    private val showPrivacy: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPrivacy.value = false
    }
}
