/*
 * Draws the selection chrome over an element and fills the parent: a 1dp outline, a delete button
 * on the top-left corner, and either a done button while editing text or a rotate handle above the
 * top centre. The handle turns drags into absolute angles from the measured border height and the
 * latest rotation. Updated-state refs feed the long-lived pointerInput coroutine, which is keyed
 * only on element.id, so it sees fresh values and callbacks without restarting.
 */
package com.jalvidor.livenote.editElement

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlin.math.atan2

private val SelectionColor = Color(0xFF2F80ED)
private val ButtonSize = 24.dp
private val RotateHandleSize = 20.dp
/**
 * This constant places the handle and also enters the drag's centre math, so moving the handle
 * keeps the angle correct.
 */
private val RotateHandleOffset = 32.dp

/**
 * 选中元素的边框：轮廓、删除按钮、旋转手柄（非编辑时），编辑文字时显示完成按钮。
 * 旋转在拖动中经 [onRotateChanged] 报出，由 [onDragStart] / [onDragEnd] 包住整个手势。
 */
@Composable
fun SelectionBorder(
    element: EditableElement,
    rotation: Float,
    onUpdate: (EditableElement) -> Unit,
    onDelete: () -> Unit,
    onDragStart: () -> Unit,
    onRotateChanged: (Float) -> Unit,
    onDragEnd: () -> Unit,
    isEditing: Boolean,
    onClose: () -> Unit,
) {
    // Measured by onSizeChanged and read only by the drag math. It stays zero until the first
    // layout.
    var borderSize by remember { mutableStateOf(IntSize.Zero) }
    // pointerInput does not restart when rotation or the callbacks change. Without these refs,
    // each drag would add its turn to the values captured when the gesture coroutine began.
    val currentRotation by rememberUpdatedState(rotation)
    val currentOnDragStart by rememberUpdatedState(onDragStart)
    val currentOnRotateChanged by rememberUpdatedState(onRotateChanged)
    val currentOnDragEnd by rememberUpdatedState(onDragEnd)

    // onSizeChanged comes before border, so borderSize is the full box and includes the outline
    // area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { borderSize = it }
            .border(1.dp, SelectionColor)
    ) {
        // Shifted by half its size up and left, so the button's centre sits on the corner. zIndex
        // 20 keeps it above the element content.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset(x = -ButtonSize / 2, y = -ButtonSize / 2)
                .size(ButtonSize)
                .zIndex(20f)
                .background(Color.Red, CircleShape)
                .clickable { onDelete() },
            contentAlignment = Alignment.Center,
        ) {
            selectionBorderDeleteIcon()
        }

        // Editing swaps the rotate handle for the done button, so text cannot be rotated while it
        // is being edited.
        if (isEditing) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = ButtonSize / 2, y = -ButtonSize / 2)
                    .size(ButtonSize)
                    .zIndex(20f)
                    .background(SelectionColor, CircleShape)
                    .clickable { onClose() },
                contentAlignment = Alignment.Center,
            ) {
                selectionBorderDoneIcon()
            }
        } else {
            // The 20dp handle floats 32dp above the top centre, outside the border box.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = -RotateHandleOffset)
                    .size(RotateHandleSize)
                    .zIndex(20f)
                    .background(SelectionColor, CircleShape)
                    .border(2.dp, Color.White, CircleShape)
                    .pointerInput(element.id) {
                        // Cancel also calls onDragEnd, so every onDragStart is closed even when
                        // the gesture is interrupted. The result of each move is absolute:
                        // rotation 30 with the pointer level to the right of the centre gives
                        // atan2 0, a turn of 90 and a new value of 120. Kotlin's % keeps the sign,
                        // so 350+20 gives 10 and 10-30 gives -20.
                        detectDragGestures(
                            onDragStart = { currentOnDragStart() },
                            onDragEnd = { currentOnDragEnd() },
                            onDragCancel = { currentOnDragEnd() },
                            onDrag = { change, _ ->
                                change.consume()
                                // The handle sits inside the rotated layer, so the pointer arrives
                                // in the element's own frame. The element centre, seen from the
                                // handle, lies half a handle to the right and half the element
                                // plus the handle offset below. A pointer straight above the centre
                                // is at -90°, so the angle plus 90 is the turn still to make.
                                val dx = change.position.x - size.width / 2f
                                val dy = change.position.y -
                                    (borderSize.height / 2f + RotateHandleOffset.toPx())
                                val turn = Math.toDegrees(atan2(dy, dx).toDouble()).toFloat() + 90f
                                currentOnRotateChanged((currentRotation + turn) % 360f)
                            },
                        )
                    },
            )
        }
    }
}
