/*
 * Dispatches each settings action to its effect: opening a document or store link, raising the
 * global premium flag, starting a zip file picker, or moving to WebDAV settings. Actions not
 * listed are ignored. The sheet state and scope are used only for the WebDAV case.
 */
package com.jalvidor.livenote

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

import com.jalvidor.livenote.premium.PremiumViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 设置 Sheet 各项操作回调统一入口。
 *
 * 根据 [SettingActions] 分发到：
 *  - Privacy / PremiumProtocol : 打开对应文档链接
 *  - UnlockPremium             : showPremium flag
 *  - ImportNote                : 选择 zip 文件导入
 *  - WebDavSync                : 收起设置 + 进入 WebDAV 设置面板
 *  - DeveloperApps             : 记录访问并打开商店页
 */
class SettingActionHandler(
    private val importNoteLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val coroutineScope: CoroutineScope,
    private val onOpenWebDavSettings: () -> Unit,
    private val context: Context,
    private val settingsState: SheetState,
    private val showSettings: MutableState<Boolean>,
) : (SettingActions) -> Unit {
    override fun invoke(action: SettingActions) {
        when (action) {
        SettingActions.Privacy -> toApp("https://docs.example/privacy")
        SettingActions.PremiumProtocol -> toApp("https://docs.example/premium-protocol")
        SettingActions.UnlockPremium -> PremiumViewModel.showPremium.value = true
        // Both common zip MIME types are offered. The chosen Uri arrives at the launcher's own
        // result callback, not here.
        SettingActions.ImportNote -> importNoteLauncher.launch(
            arrayOf("application/zip", "application/x-zip-compressed")
        )
        SettingActions.WebDavSync -> {
            // The hide runs in a launched coroutine, so onOpenWebDavSettings is called without
            // waiting for the sheet animation to finish.
            coroutineScope.launch { hideSettingsSheetFromWebDav(settingsState, showSettings) }
            onOpenWebDavSettings()
        }
        SettingActions.DeveloperApps -> {
            // The visit is recorded before the store link opens.
            DeveloperAppsPromo.markSettingsVisited(context)
            toApp(DeveloperAppsPromo.storeUrl())
        }
        else -> {
            }
        }
    }
}
