/*
 * Replaces a pen preset in the shared list by matching its id, and then saves all custom presets.
 */
package com.jalvidor.livenote

import com.jalvidor.livenote.editElement.PenPreset
import kotlin.jvm.internal.Lambda

internal class ImageEditPenUpdate(
    private val penPresets: androidx.compose.runtime.snapshots.SnapshotStateList<PenPreset>,
    private val context: android.content.Context
) : Lambda<Unit>(1), (PenPreset) -> Unit {
    override fun invoke(updatedPreset: PenPreset) {
        val index = penPresets.indexOfFirst { it.id == updatedPreset.id }
        // With no match, the list stays the same, but the custom presets are still saved.
        if (index >= 0) {
            // Only the first preset with that id is replaced.
            penPresets[index] = updatedPreset
        }
        // A replaced built-in preset changes only in memory and is left out of the saved list.
        val customPresets = penPresets.filterNot { it.isBuiltIn }
        saveCustomPenPresets(context, customPresets)
    }
}
