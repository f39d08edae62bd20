/*
 * Switch callback that passes saveSyncSettings a copy of the current config with autoSyncEnabled
 * set to the new value, instead of assigning the state directly.
 */
package com.jalvidor.livenote.sync

import android.content.Context
import androidx.compose.runtime.MutableState

internal class SyncFlagChangedHandler(
    private val config: MutableState<WebDavConfig>,
    private val configStore: WebDavConfigStore,
    private val context: Context
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        saveSyncSettings(configStore, context, config, config.value.copy(autoSyncEnabled = value))
    }
}
