/*
 * Callback that reports a copy of the preset with its opacity set to the received value.
 */
package com.jalvidor.livenote

import com.jalvidor.livenote.editElement.PenPreset

internal class PenOpacityUpdate(
    private val onUpdatePreset: (PenPreset) -> Unit,
    private val preset: PenPreset,
) : (Float) -> Unit {
    override fun invoke(opacity: Float) {
        onUpdatePreset(preset.copy(opacity = opacity))
    }
}
