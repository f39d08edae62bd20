/*
 * Hue callback that stores the new hue in the shared state, then reports a copy of the preset
 * recolored from that hue.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.Color
import com.jalvidor.livenote.editElement.PenPreset

internal class PenHueUpdate(
    private val onUpdatePreset: (PenPreset) -> Unit,
    private val preset: PenPreset,
    private val customHue: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(newHue: Float) {
        customHue.floatValue = newHue
        // Only the hue varies, so every custom color made here shares one saturation and
        // brightness.
        onUpdatePreset(preset.copy(color = Color.hsv(newHue, 0.85f, 0.25f)))
    }
}
