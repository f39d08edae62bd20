/*
 * Handles a tap on a pen preset, given its id and whether it was already selected; it changes only
 * panel flags, not the selected pen.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * 中文说明：处理顶部画笔预设切换。
 *
 * 关键细节：参数面板只会在用户重复点击当前笔类时切换展开状态，否则保持收起。
 */
internal class ImageEditPresetSelect(
    private val showEraserOptions: MutableState<Boolean>,
    private val penSettingsExpanded: MutableState<Boolean>
) : Lambda<Unit>(2), (String, Boolean) -> Unit {
    /**
     * penId is not read.
     */
    override fun invoke(penId: String, isSelected: Boolean) {
        // Eraser options are hidden on every preset tap.
        showEraserOptions.value = false
        if (isSelected) {
            penSettingsExpanded.value = !penSettingsExpanded.value
        } else {
            penSettingsExpanded.value = false
        }
    }
}
