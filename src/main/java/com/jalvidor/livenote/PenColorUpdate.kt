/*
 * Callback that, when invoked, reports a copy of the preset with only its color replaced by the
 * stored color.
 */
package com.jalvidor.livenote

import androidx.compose.ui.graphics.Color
import com.jalvidor.livenote.editElement.PenPreset

internal class PenColorUpdate(
    private val onUpdatePreset: (PenPreset) -> Unit,
    private val preset: PenPreset,
    private val color: Color,
) : () -> Unit {
    override fun invoke() {
        onUpdatePreset(preset.copy(color = color))
    }
}
