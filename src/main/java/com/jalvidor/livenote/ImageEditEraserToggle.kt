/*
 * Eraser icon click handler that works only by writing the six MutableState objects it is given,
 * and it keeps no state of its own between taps.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * 中文说明：切换橡皮模式；已处于橡皮模式时再次点击“擦除”图标才展开或收起子选项。
 *
 * 关键细节：子选项的可见性由 [showEraserOptions] 单独控制；
 * 进入橡皮模式时关闭笔画选择、直尺与参数面板，并清空已选笔画。
 */
internal class ImageEditEraserToggle(
    private val penSettingsExpanded: MutableState<Boolean>,
    private val eraserMode: MutableState<Boolean>,
    private val showEraserOptions: MutableState<Boolean>,
    private val strokeSelectMode: MutableState<Boolean>,
    private val rulerEnabled: MutableState<Boolean>,
    private val selectedStrokeIds: MutableState<Set<String>>
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // The pen settings panel is closed on every tap, in both branches, so it never stays open
        // beside the eraser options.
        penSettingsExpanded.value = false
        if (eraserMode.value) {
            showEraserOptions.value = !showEraserOptions.value
        } else {
            // Entering eraser mode always starts with the options hidden, so a second tap is
            // needed to show them.
            showEraserOptions.value = false
            eraserMode.value = true
            strokeSelectMode.value = false
            rulerEnabled.value = false
            selectedStrokeIds.value = emptySet()
        }
    }
}
