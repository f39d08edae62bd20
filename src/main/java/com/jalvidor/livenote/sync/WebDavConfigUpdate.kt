package com.jalvidor.livenote.sync

import androidx.compose.runtime.MutableState

/**
 * Keeps the other WebDavConfig fields and changes only remotePath.
 */
internal class WebDavConfigUpdate(
    private val configState: MutableState<WebDavConfig>
) : (String) -> Unit {
    override fun invoke(value: String) {
        val current = configState.value
        configState.value = current.copy(remoteRoot = value)
    }
}
