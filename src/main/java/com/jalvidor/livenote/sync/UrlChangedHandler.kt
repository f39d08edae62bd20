package com.jalvidor.livenote.sync

import androidx.compose.runtime.MutableState

/**
 * Replaces the config state with a copy carrying the edited server URL; nothing is saved here.
 */
private class UrlChangedHandler(
    private val config: MutableState<WebDavConfig>
) : (String) -> Unit {
    override fun invoke(value: String) {
        config.value = config.value.copy(serverUrl = value)
    }
}
