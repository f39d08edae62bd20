package com.jalvidor.livenote

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

/**
 * 收起设置 BottomSheet 并清 [showSettings] 状态。
 *
 * 用于「进入 WebDAV 同步设置」前关闭设置面板。
 */
suspend fun hideSettingsSheetFromWebDav(
    settingsState: SheetState,
    showSettings: MutableState<Boolean>,
) {
    // hide() suspends until the sheet animation ends, then the flag clears.
    settingsState.hide()
    showSettings.value = false
}
