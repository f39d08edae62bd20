package com.jalvidor.livenote.sync

import androidx.compose.runtime.MutableState

/**
 * Keeps the other WebDavConfig fields and changes only remoteRoot.
 */
internal class WebDavConfigUpdate(
    private val configState: MutableState<WebDavConfig>
) : (String) -> Unit {
    override fun invoke(value: String) {
        configState.value = configState.value.copy(remoteRoot = value)
    }
}
