/*
 * Immutable model of one editable element, combining placement, rotation, optional crop settings
 * and text styling.
 */
package com.jalvidor.livenote.editElement

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.jalvidor.livenote.crop.CropType

/**
 * Equality and copy() use every constructor property, so two elements that differ only by a null
 * or default fontFamily are unequal.
 */
data class EditableElement(
    val id: String,
    val type: ElementType,
    val content: String,
    val position: Offset,
    val size: Size,
    val rotation: Float = 0f,
    val aspectRatio: Float? = null,
    val cropShape: CropType? = null,
    // 文本相关属性
    val fontSize: Float = 16f,
    val fontColor: Color = Color.Black,
    val textAlign: TextAlign = TextAlign.Start,
    val fontFamily: String? = "系统"  // 文字字体
) {
    /**
     * 安全获取字体名，fontFamily 为 null 时返回默认字体
     */
    val safeFontFamily: String get() = fontFamily ?: "系统"
}
