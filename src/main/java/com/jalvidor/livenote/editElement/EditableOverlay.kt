/*
 * Draws a list of editable elements as stacked overlays, sending text elements to an inline text
 * editor and image elements to an image view, while other element types draw nothing. The caller
 * owns selection: an element counts as selected only when editing is enabled and its id equals
 * selectedElementId. Every change made here goes back out through the callbacks and is not kept
 * locally; this includes edited text, auto-fitted height, deletion and selection. Both element
 * kinds are wrapped in EditableElementContainer, which receives the editing flag and callbacks.
 * Image content is resolved to a drawable id, a project-relative file or the raw string before
 * Coil loads it.
 */
package com.jalvidor.livenote.editElement

import android.util.Log
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvidor.livenote.crop.CropType
import com.jalvidor.livenote.crop.DiamondShape
import com.jalvidor.livenote.crop.HeartShape
import com.jalvidor.livenote.crop.RegularPolygonShape
import com.jalvidor.livenote.crop.RoundSquareShape
import com.jalvidor.livenote.crop.StarShape
import com.jalvidor.livenote.data.projectDir
import java.io.File
import kotlin.math.max

// 可编辑元素叠加层
// projectId：当 content 为相对路径（相对项目元数据目录）时用于解析真实路径
@Composable
fun EditableOverlay(
    elements: List<EditableElement>,
    selectedElementId: String? = null, // 外部控制的选中元素ID
    onElementUpdate: (EditableElement) -> Unit = {},
    onElementDelete: (String) -> Unit = {},
    onElementSelect: (String) -> Unit = {}, // 选择元素回调
    onEditingChange: (Boolean) -> Unit = {}, // 编辑状态变化回调
    modifier: Modifier = Modifier,
    enableEdit: Boolean = true,
    projectId: String? = null,
) {
    // Density is read once and passed down so text elements can turn measured pixel heights into
    // dp for their stored size.
    val density = LocalDensity.current

    // 选中状态完全由外部控制
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Children of a Box are drawn in order, so elements later in the list paint on top of
        // earlier ones.
        for (element in elements) {
            // 只有在编辑模式且元素ID匹配时才显示为选中状态
            val isSelected = enableEdit && element.id == selectedElementId

            // Any type other than TEXT or IMAGE falls to the empty else branch and is not
            // rendered.
            when (element.type) {
                ElementType.TEXT -> EditableTextElement(
                    element = element,
                    isSelected = isSelected,
                    onUpdate = onElementUpdate,
                    onDelete = onElementDelete,
                    onSelect = onElementSelect,
                    onEditingChange = onEditingChange,
                    density = density,
                    enableEdit = enableEdit
                )
                ElementType.IMAGE -> EditableImageElement(
                    element = element,
                    isSelected = isSelected,
                    onUpdate = onElementUpdate,
                    onDelete = onElementDelete,
                    onSelect = onElementSelect,
                    density = density,
                    enableEdit = enableEdit,
                    projectId = projectId
                )
                else -> {}
            }
        }
    }
}

// 可编辑文本元素
@Composable
private fun EditableTextElement(
    element: EditableElement,
    isSelected: Boolean,
    onUpdate: (EditableElement) -> Unit,
    onDelete: (String) -> Unit,
    onSelect: (String) -> Unit,
    onEditingChange: (Boolean) -> Unit, // 编辑状态变化回调
    density: Density,
    enableEdit: Boolean = true
) {
    // The editing flag is not keyed on the element, so it survives content updates that re-key the
    // text state below.
    var isEditing by remember { mutableStateOf(false) }
    // 使用 remember(element.content) 确保当 content 变化时重新初始化
    var text by remember(element.content) { mutableStateOf(element.content) }

    // 当编辑状态变化时，通知外部
    LaunchedEffect(isEditing) {
        // The effect also runs on first composition, so the caller receives false when the element
        // first appears, not only on later changes.
        onEditingChange(isEditing)
    }
    
    // 当元素失去选中状态时，自动取消编辑
    LaunchedEffect(isSelected) {
        // Losing selection forces editing off, which then makes the effect above report false to
        // the caller.
        if (!isSelected) {
            isEditing = false
        }
    }

    // The container toggles editing through the onEditingChange lambda, which writes the local
    // flag; the content lambda ignores the three values the container passes in.
    EditableElementContainer(
        element = element,
        isSelected = isSelected,
        onUpdate = onUpdate,
        onDelete = onDelete,
        onSelect = onSelect,
        density = density,
        isEditing = isEditing,
        onEditingChange = { isEditing = it },
        enableEdit = enableEdit
    ) { _, _, _ ->
        if (isEditing) {
            // 使用本地状态管理 TextFieldValue
            var textFieldValue by remember { mutableStateOf(TextFieldValue(text)) }

            // 编辑状态：显示可编辑文本框
            BasicTextField(
                value = textFieldValue,
                onValueChange = { newValue ->
                    textFieldValue = newValue
                    text = newValue.text
                    onUpdate(element.copy(content = newValue.text))
                },
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // 阻止拖动手势传递到父元素
                        detectDragGestures { _, _ ->
                            // 空实现，仅用于阻止事件传递
                        }
                    },
                textStyle = TextStyle(
                    color = element.fontColor,
                    fontSize = element.fontSize.sp,
                    textAlign = element.textAlign,
                    fontFamily = FontFamilyHelper.getFontFamily(element.safeFontFamily)
                ),
                cursorBrush = androidx.compose.ui.graphics.SolidColor(element.fontColor)
            )
        } else {
            // 查看状态：显示文本
            // 使用 Box 包裹
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // Auto-fit example: a 90px text layout at density 2.0 gives 90/2 + 8 = 53dp; if
                // the stored height is 40dp, the 13dp gap exceeds the 5dp tolerance, so 53dp is
                // sent up. A 30px layout at density 3.0 gives 18dp, which is raised to the 40dp
                // minimum. The tolerance stops small layout jitter from triggering an update on
                // every pass.
                Text(
                    text = text,
                    modifier = Modifier.fillMaxWidth(), // 确保文本占满宽度
                    color = element.fontColor,
                    fontSize = element.fontSize.sp,
                    fontFamily = FontFamilyHelper.getFontFamily(element.safeFontFamily),
                    textAlign = element.textAlign,
                    onTextLayout = { textLayoutResult ->
                        // 自适应调整高度
                        val measuredHeight = textLayoutResult.size.height // 获取文本的高度

                        // 计算理想的 Box 高度 (文本高度 + 8，最小 40)
                        // 需要考虑 px 到 dp 的转换
                        val desiredHeightDp = max(measuredHeight / density.density + 8f, 40f)

                        // 只有在高度显著变化时才更新
                        if (kotlin.math.abs(element.size.height - desiredHeightDp) > 5f) {
                            // The stored width is kept as is, so text wraps to the current width
                            // and only the height grows or shrinks.
                            val newSize = Size(element.size.width, desiredHeightDp) // 保持宽度不变，只调整高度
                            onUpdate(element.copy(size = newSize))
                        }
                    }
                )
            }
        }
    }
}

// 可编辑图片元素
@Composable
private fun EditableImageElement(
    element: EditableElement,
    isSelected: Boolean,
    onUpdate: (EditableElement) -> Unit,
    onDelete: (String) -> Unit,
    onSelect: (String) -> Unit,
    density: Density,
    enableEdit: Boolean = true,
    projectId: String? = null
) {
    // The value is identical to element.content; it serves as the key below, so the image subtree
    // is rebuilt whenever the content string changes.
    val imageContent = remember(element.content) { element.content }

    // 根据 cropShape 选择形状
    val cropShape = element.cropShape
    val shape: Shape = when (cropShape) {
        CropType.CIRCLE -> CircleShape
        CropType.ROUND_SQUARE -> RoundSquareShape()
        CropType.STAR -> StarShape()
        CropType.HEART -> HeartShape()
        CropType.HEXAGON -> RegularPolygonShape(6)
        CropType.DIAMOND -> DiamondShape()
        CropType.HEXAGONAL_STAR -> StarShape(6, 0.5f)
        CropType.QUADRANGULAR -> StarShape(4, 0.28f)
        else -> RoundedCornerShape(4.dp)
    }

    // Images are passed a fixed isEditing of false and a no-op editing callback, so they can be
    // moved or selected through the container but never enter text-style editing.
    EditableElementContainer(
        element = element,
        isSelected = isSelected,
        onUpdate = onUpdate,
        onDelete = onDelete,
        onSelect = onSelect,
        density = density,
        isEditing = false, // 图片元素不支持编辑模式
        onEditingChange = {},
        enableEdit = enableEdit
    ) { _, _, _ ->
        // 使用 key 确保内容更新时组件重建
        key(imageContent) {
            // The context is needed both to look up drawable resources and to find the project
            // directory.
            val context = LocalContext.current
            // 支持内置资源、项目目录下的相对路径，以及绝对文件路径
            val model: Any = if (imageContent.startsWith("res://")) {
                val resName = imageContent.removePrefix("res://")
                val resId = context.resources.getIdentifier(resName, "drawable", context.packageName)
                if (resId != 0) resId else imageContent
            } else if (projectId != null && !File(imageContent).isAbsolute) {
                // With a projectId, relative content is joined onto the project directory.
                File(projectDir(context, projectId), imageContent)
            } else {
                // Absolute paths, and any content at all when projectId is null, are passed as the
                // plain string.
                imageContent
            }

            // The log records the raw content, the project id and the resolved model, so a wrong
            // resolution branch can be traced.
            Log.d("EditableImage", "Loading image, content: $imageContent, projectId: $projectId, model: $model")

            // ContentScale.Fit scales the whole image to fit inside the element bounds and keeps
            // its aspect ratio, so it may leave empty bands.
            coil.compose.AsyncImage(
                model = model,
                contentDescription = "编辑图片",
                modifier = Modifier.fillMaxSize(),
                contentScale = androidx.compose.ui.layout.ContentScale.Fit
            )
        }
    }
}
