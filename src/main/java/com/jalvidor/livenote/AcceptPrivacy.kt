/*
 * Hides the privacy sheet, clears its flag, and records the user's consent in the app preferences.
 */
package com.jalvidor.livenote

import android.content.Context

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

/**
 * 接受隐私协议：动画收起 sheet → 关 [showPrivacy] flag → 写入已确认标记并 apply，
 * 最后再次收起 sheet。
 */
suspend fun acceptPrivacy(
    privacyState: SheetState,
    showPrivacy: MutableState<Boolean>,
) {
    privacyState.hide()
    showPrivacy.value = false
    // apply() stores the flag in memory at once and writes it to disk in the background.
    LiveNoteApplication.appContext.getSharedPreferences("LIVENOTE_PREFERENCE", Context.MODE_PRIVATE).edit().apply {
        putBoolean("Privacy_Confirm_Key", true)
        apply()
    }
    privacyState.hide()
}
