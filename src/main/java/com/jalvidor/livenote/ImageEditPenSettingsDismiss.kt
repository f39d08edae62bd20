/*
 * Sets one shared flag to false, so repeated calls leave it false, and the eraser options flag is
 * left untouched.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * 中文说明：关闭当前笔类的参数设置面板。
 *
 * 关键细节：它只负责展开态归位，不改变当前画笔选择。
 */
internal class ImageEditPenSettingsDismiss(
    private val penSettingsExpanded: MutableState<Boolean>
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        penSettingsExpanded.value = false
    }
}
