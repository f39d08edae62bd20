/*
 * Builds the handwriting pen toolbar: an optional eraser options panel, an optional pen adjustment
 * panel and the pen strip, all driven by MutableState holders shared with the caller. Pen presets
 * live in a SnapshotStateList, and every edit, addition or deletion writes the whole list to
 * BrushSettingsPrefs. Choosing a pen from the strip switches off eraser, stroke selection and
 * ruler and clears selected strokes. The current pen id is persisted on add, delete and preset
 * tap.
 */
package com.jalvidor.livenote

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalvidor.livenote.editElement.PenPreset
import com.jalvidor.livenote.handwriting.EraserMode

/**
 * currentPreset is a plain value captured at construction, not state, so the adjust panel reflects
 * a different preset only when the caller builds this object with it.
 */
class PenBoxWidthContainerContent(
    private val currentPreset: PenPreset?,
    private val penPresets: SnapshotStateList<PenPreset>,
    private val showEraserOptions: MutableState<Boolean>,
    private val isEraserMode: MutableState<Boolean>,
    private val eraserMode: MutableState<EraserMode>,
    private val eraserRadiusDp: MutableFloatState,
    private val penSettingsExpanded: MutableState<Boolean>,
    private val isStrokeSelectMode: MutableState<Boolean>,
    private val context: Context,
    private val currentPenId: MutableState<String>,
    private val isRulerEnabled: MutableState<Boolean>,
    private val selectedStrokeIds: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The eraser panel needs both flags; showEraserOptions alone shows nothing once eraser
        // mode is off.
        if (showEraserOptions.value && isEraserMode.value) {
            EraserOptionsPanel(
                eraserMode = eraserMode.value,
                eraserRadiusDp = eraserRadiusDp.floatValue,
                onModeChange = { newMode -> eraserMode.value = newMode },
                onRadiusChange = { eraserRadiusDp.floatValue = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 8.dp),
            )
        }
        // The adjust panel appears only for a plain pen: settings expanded, a preset present, and
        // neither eraser nor stroke selection active.
        if (penSettingsExpanded.value && currentPreset != null && !isEraserMode.value && !isStrokeSelectMode.value) {
            // onAddPreset returns without adding when the current pen id matches no preset. New
            // names count from the list size, so with three presets the new pen is named 笔4. The
            // new pen becomes current, and both the list and its id are saved.
            PenAdjustPanel(
                preset = currentPreset,
                onPresetClick = { preset ->
                    val index = penPresets.indexOfFirst { it.id == preset.id }
                    if (index >= 0) {
                        // Only width, color and pressure sensitivity come from the edited preset;
                        // the stored entry keeps its id, name, style and opacity. An id not in the
                        // list changes and saves nothing.
                        penPresets[index] = penPresets[index].copy(width = preset.width, color = preset.color, pressureSensitivity = preset.pressureSensitivity)
                        BrushSettingsPrefs.savePenPresets(context, penPresets.toList())
                    }
                },
                onAddPreset = {
                    // New pens start from the settings of the currently selected pen
                    val base = penPresets.firstOrNull { it.id == currentPenId.value } ?: return@PenAdjustPanel
                    val nameIndex = penPresets.size + 1
                    val newPreset = PenPreset(
                        id = "custom_${System.currentTimeMillis()}",
                        name = "笔$nameIndex",
                        style = base.style,
                        color = base.color,
                        opacity = base.opacity,
                        width = base.width,
                        pressureSensitivity = base.pressureSensitivity,
                    )
                    penPresets.add(newPreset)
                    currentPenId.value = newPreset.id
                    BrushSettingsPrefs.savePenPresets(context, penPresets.toList())
                    BrushSettingsPrefs.saveCurrentPenId(context, newPreset.id)
                },
                onDeletePreset = {
                    val deletedId = currentPenId.value
                    if (penPresets.size > 1) {
                        // Deletion targets the current pen and is skipped when only one preset
                        // remains; removeAll drops every entry with that id.
                        penPresets.removeAll { it.id == deletedId }
                        // The first remaining preset becomes current and its id is saved before
                        // the list. If nothing remains, the current id is left unchanged.
                        penPresets.firstOrNull()?.let { first ->
                            currentPenId.value = first.id
                            BrushSettingsPrefs.saveCurrentPenId(context, first.id)
                        }
                        BrushSettingsPrefs.savePenPresets(context, penPresets.toList())
                    }
                },
                onCollapse = { penSettingsExpanded.value = false },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 8.dp),
            )
        }
        // onStrokeModeReset computes penSettingsExpanded before writing currentPenId, so it
        // compares against the previous pen. Tapping the selected pen toggles the panel, and
        // tapping another pen closes it. Unlike onPresetTap, it does not persist the id.
        // onDrawingModeReset turns off all tools and panels and clears stroke selection, but keeps
        // the current pen.
        HandwritingPenStrip(
            presets = penPresets,
            currentPenId = currentPenId.value,
            isEraserMode = isEraserMode.value,
            isStrokeSelectMode = isStrokeSelectMode.value,
            isRulerEnabled = isRulerEnabled.value,
            onStrokeModeReset = { penId ->
                isEraserMode.value = false
                isStrokeSelectMode.value = false
                isRulerEnabled.value = false
                selectedStrokeIds.value = emptySet()
                penSettingsExpanded.value = currentPenId.value == penId && !penSettingsExpanded.value
                showEraserOptions.value = false
                currentPenId.value = penId
            },
            onPenSettingsToggle = { _, _ ->
                if (penSettingsExpanded.value) {
                    // Collapsing also hides the eraser options, while expanding leaves them as
                    // they are. Both callback arguments are ignored.
                    penSettingsExpanded.value = false
                    showEraserOptions.value = false
                } else {
                    penSettingsExpanded.value = true
                }
            },
            onDrawingModeReset = {
                penSettingsExpanded.value = false
                showEraserOptions.value = false
                isEraserMode.value = false
                isStrokeSelectMode.value = false
                isRulerEnabled.value = false
                selectedStrokeIds.value = emptySet()
            },
            onPresetTap = { preset ->
                if (penPresets.any { it.id == preset.id }) {
                    // Taps on presets no longer in the list are ignored, so an id that is no
                    // longer in the list is never made current or saved.
                    currentPenId.value = preset.id
                    BrushSettingsPrefs.saveCurrentPenId(context, preset.id)
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
