/*
 * Builds a callback that deletes a pen preset by id and then saves the remaining custom presets.
 */
package com.jalvidor.livenote

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.jalvidor.livenote.editElement.PenPreset

/**
 * Removes every preset with that id. If it was the current pen, the selection falls back to "pen".
 * Then only the non-built-in presets are saved.
 */
private fun DeletePenPreset(
    penPresets: SnapshotStateList<PenPreset>,
    context: Context,
    currentPenId: MutableState<String>,
): (String) -> Unit = { id ->
                        penPresets.removeAll { it.id == id }
                        if (currentPenId.value == id) currentPenId.value = "pen"
                        val customs = penPresets.filter { !it.isBuiltIn }
                        saveCustomPenPresets(context, customs)
                    }
