/*
 * Callback that reports a copy of the preset with its width set to the received value.
 */
package com.jalvidor.livenote

import com.jalvidor.livenote.editElement.PenPreset

internal class PenWidthUpdate(
    private val onUpdatePreset: (PenPreset) -> Unit,
    private val preset: PenPreset,
) : (Float) -> Unit {
    override fun invoke(width: Float) {
        onUpdatePreset(preset.copy(width = width))
    }
}
