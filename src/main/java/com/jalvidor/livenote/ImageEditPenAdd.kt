/*
 * Copies the currently selected pen preset into a new custom preset, appends it to the shared
 * list, and then saves every custom preset.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableState
import com.jalvidor.livenote.editElement.PenPreset
import kotlin.jvm.internal.Lambda

internal class ImageEditPenAdd(
    private val penPresets: androidx.compose.runtime.snapshots.SnapshotStateList<PenPreset>,
    private val context: android.content.Context,
    private val currentPenId: MutableState<String>
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // If no preset has the current id, nothing is added or saved.
        val currentPreset = penPresets.firstOrNull { it.id == currentPenId.value } ?: return
        val newId = "pen_${System.currentTimeMillis()}"
        val customCount = penPresets.count { !it.isBuiltIn }
        // The number is one past the custom count before adding: with two custom presets, the new
        // one is formatted with 3.
        val name = context.getString(R.string.pen_name_format, customCount + 1)
        penPresets.add(currentPreset.copy(id = newId, name = name))
        // The saved list includes the preset just added.
        val customPresets = penPresets.filterNot { it.isBuiltIn }
        saveCustomPenPresets(context, customPresets)
    }
}
