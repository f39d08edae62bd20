/*
 * Removes the selected pen preset from the shared list, moves the selection to the id "pen", and
 * then saves the remaining custom presets.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableState
import com.jalvidor.livenote.editElement.PenPreset
import kotlin.jvm.internal.Lambda

/**
 * 中文说明：删除当前自定义画笔预设。
 *
 * 关键细节：只删除当前可自由修改的自定义画笔，并把选中态回退到基础画笔。
 */
internal class ImageEditPenDelete(
    private val penPresets: androidx.compose.runtime.snapshots.SnapshotStateList<PenPreset>,
    private val context: android.content.Context,
    private val currentPenId: MutableState<String>
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // If no preset has the current id, nothing changes.
        val currentPreset = penPresets.firstOrNull { it.id == currentPenId.value } ?: return
        if (currentPreset.isBuiltIn) {
            return
        }
        // removeAll drops every preset whose id equals the current one, not just the first.
        penPresets.removeAll(ImageEditPenDeleteMatcher(currentPenId))
        // This must run after removal, because the matcher reads currentPenId when it runs;
        // resetting first would remove the "pen" entries instead.
        currentPenId.value = "pen"
        val customPresets = penPresets.filterNot { it.isBuiltIn }
        saveCustomPenPresets(context, customPresets)
    }
}
