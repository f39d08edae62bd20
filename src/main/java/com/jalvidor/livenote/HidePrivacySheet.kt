/*
 * Animates the privacy sheet closed, and clears its visibility flag only after hide() returns.
 */
package com.jalvidor.livenote

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

/**
 * 收起隐私政策 BottomSheet 并清 [showPrivacy] 状态。
 */
suspend fun hidePrivacySheet(
    privacyState: SheetState,
    showPrivacy: MutableState<Boolean>,
) {
    privacyState.hide()
    showPrivacy.value = false
}
