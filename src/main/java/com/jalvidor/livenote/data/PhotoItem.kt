package com.jalvidor.livenote.data

import com.jalvidor.livenote.editElement.EditableElement
import com.jalvidor.livenote.editElement.Stroke

// 单张图片数据（每张独立拥有编辑元素列表和笔迹）
// strokeLayer: 控制该张图片上的笔迹显示在内容下方还是上方（默认 BelowContent）
data class PhotoItem(
        val fileName: String,
        val editElements: List<EditableElement> = emptyList(),
        val strokes: List<Stroke> = emptyList(),
        val strokeLayer: StrokeLayer = StrokeLayer.BelowContent
)
