package com.jalvidor.livenote.sync

import android.content.Context
import androidx.compose.runtime.MutableState

internal class BackButtonClick(
    private val onBack: () -> Unit,
    private val configStore: WebDavConfigStore,
    private val context: Context,
    private val config: MutableState<WebDavConfig>
) : () -> Unit {
    override fun invoke() {
        // Saves the edited config first, then leaves the screen.
        saveConfig(configStore, context, config)
        onBack()
    }
}
