/*
 * Routes a toolbar tap by tool id: "eraser", "lasso" and "ruler" are fixed modes, and any other
 * string is taken as a pen preset id. Each branch rewrites the shared mode flags, so at most one
 * of eraserMode and strokeSelectMode is left true. The ruler flag is not exclusive, because the
 * lasso branch leaves it alone.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class ImageEditToolSelect(
    private val eraserMode: MutableState<Boolean>,
    private val strokeSelectMode: MutableState<Boolean>,
    private val rulerEnabled: MutableState<Boolean>,
    private val selectedStrokeIds: MutableState<Set<String>>,
    private val penSettingsExpanded: MutableState<Boolean>,
    private val showEraserOptions: MutableState<Boolean>,
    private val currentPenId: MutableState<String>
) : Lambda<Unit>(1), (String) -> Unit {
    override fun invoke(toolId: String) {
        when (toolId) {
            "eraser" -> {
                // Unlike ImageEditEraserToggle, this branch leaves showEraserOptions as it was.
                eraserMode.value = true
                strokeSelectMode.value = false
                rulerEnabled.value = false
                selectedStrokeIds.value = emptySet()
                penSettingsExpanded.value = false
            }
            "lasso" -> {
                // Lasso keeps both the ruler flag and any strokes already selected.
                strokeSelectMode.value = true
                eraserMode.value = false
                penSettingsExpanded.value = false
                showEraserOptions.value = false
            }
            "ruler" -> {
                // A second ruler tap turns the ruler off, but the other modes are cleared either
                // way, so two taps leave every mode flag false.
                rulerEnabled.value = !rulerEnabled.value
                eraserMode.value = false
                strokeSelectMode.value = false
                penSettingsExpanded.value = false
                showEraserOptions.value = false
                selectedStrokeIds.value = emptySet()
            }
            else -> {
                // 其余 id 都视为画笔预设 id
                eraserMode.value = false
                strokeSelectMode.value = false
                selectedStrokeIds.value = emptySet()
                showEraserOptions.value = false
                // The settings panel flag is not touched in this branch.
                currentPenId.value = toolId
            }
        }
    }
}
