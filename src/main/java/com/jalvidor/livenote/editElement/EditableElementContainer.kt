/*
 * Places one editable element on the canvas and lets the user move, rotate and resize it. The
 * element's position, size and rotation are copied into local state and changed on every gesture
 * frame. Only when a gesture ends is `onUpdate` called, with a copy of the latest element carrying
 * those local values, so the caller sees one update per gesture rather than one per frame. Effects
 * copy the element's values back into local state when its content, crop shape or aspect ratio
 * changes. Taps either start text editing through `onEditingChange` or go through `SelectHandler`
 * to `onSelect`, and `enableEdit` false turns off all pointer input and handles.
 */
package com.jalvidor.livenote.editElement

import android.util.Log
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlin.math.max

/**
 * Position and size are held in dp units and converted to pixels with `density`. Rotation is in
 * degrees, applied through `graphicsLayer`. `content` gets the in-progress local values, so it
 * tracks a gesture before the caller has committed it.
 */
@Composable
fun EditableElementContainer(
    element: EditableElement,
    isSelected: Boolean,
    onUpdate: (EditableElement) -> Unit,
    onDelete: (String) -> Unit,
    onSelect: (String) -> Unit,
    density: Density,
    isEditing: Boolean = false,
    onEditingChange: (Boolean) -> Unit = {},
    enableEdit: Boolean = true,
    content: @Composable (position: Offset, size: Size, rotation: Float) -> Unit
) {
    // These are keyed on `element.id`, so they are only created again for a different element. A
    // new position, size or rotation from the caller for the same id does not reach them here;
    // only the effects below copy those values in.
    var localPosition by remember(element.id) { mutableStateOf(element.position) }
    var localSize by remember(element.id) { mutableStateOf(element.size) }
    var localRotation by remember(element.id) { mutableFloatStateOf(element.rotation) }

    // This flag is set by drags, resizes and `SelectionBorder` callbacks. Only the aspect-ratio
    // effect acts on it; the content effect just logs it.
    var isGestureActive by remember { mutableStateOf(false) }
    // Gesture lambdas are captured when a `pointerInput` block or handle starts, so they read
    // `currentElement.value` at commit time. Reading `element` there could write back a stale
    // copy, undoing changes such as font size that the caller made during the gesture.
    val currentElement = rememberUpdatedState(element)

    // 当元素属性发生变化时记录日志
    LaunchedEffect(element) {
        // Because the effect is keyed on the whole element, it restarts whenever the element value
        // passed in differs from the previous one.
        Log.d("ElementUpdate", "Element changed, id: ${element.id}, content: ${element.content}, fontSize: ${element.fontSize}, fontColor: ${element.fontColor}")
    }

    // 当元素内容或裁剪形状发生变化时，手动更新本地状态
    LaunchedEffect(element.content, element.cropShape) {
        Log.d("ElementSync", "Content/CropShape changed, syncing. isGestureActive: $isGestureActive")
        // Unlike the aspect-ratio effect, this one copies all three values even during a gesture.
        // It also runs on first composition, where it only assigns the values the state already
        // holds.
        localPosition = element.position
        localSize = element.size
        localRotation = element.rotation
    }

    // 当元素纵横比发生变化时，手动更新本地尺寸
    LaunchedEffect(element.aspectRatio) {
        // This is skipped during a gesture, so a ratio change does not snap a resize in progress
        // back. In that case the new size is not picked up until another trigger fires.
        if (!isGestureActive) {
            Log.d("ElementSync", "AspectRatio changed, syncing size")
            localSize = element.size
        }
    }

    // This is read once per composition and captured by the ratio-locked handles below. A null
    // value sends images to the free-resize handles.
    val aspectRatio = element.aspectRatio

    Box(
        modifier = Modifier
            .offset {
                // Dp are converted to pixels and truncated, not rounded. For example, x = 10.5 at
                // density 2.75 gives 28.875, which becomes 28 px.
                IntOffset(
                    (localPosition.x * density.density).toInt(),
                    (localPosition.y * density.density).toInt()
                )
            }
            .size(localSize.width.dp, localSize.height.dp)
            .zIndex(if (isSelected) 10f else 1f)
            .then(
                if (!enableEdit) Modifier
                else Modifier
                    .pointerInput(element.id, isSelected, isEditing, element.content, element.cropShape) {
                        // The keys restart this block when selection, editing mode, content or
                        // crop shape changes. The condition is only checked at block start, so an
                        // unselected or editing element runs no drag detector at all.
                        if (isSelected && !isEditing) {
                            // Drag amounts arrive in pixels and are divided by density to stay in
                            // dp. For example, dragging 30 px at density 3 moves the element by
                            // 10. A cancelled drag does not call `onUpdate`.
                            detectDragGestures(
                                onDragStart = {
                                    isGestureActive = true // 开始手势时设置为 true
                                },
                                onDragEnd = {
                                    isGestureActive = false
                                    onUpdate(
                                        currentElement.value.copy(
                                            position = localPosition,
                                            size = localSize,
                                            rotation = localRotation
                                        )
                                    )
                                },
                                onDragCancel = {
                                    isGestureActive = false // 手势取消时清除状态
                                },
                                onDrag = { change, dragAmount ->
                                    change.consume()
                                    val newX = localPosition.x + dragAmount.x / density.density
                                    val newY = localPosition.y + dragAmount.y / density.density
                                    localPosition = Offset(newX, newY)
                                }
                            )
                        }
                    }
                    .pointerInput(element.id, isSelected, isEditing) {
                        // Because `onDoubleTap` is set, `detectTapGestures` waits out the
                        // double-tap timeout before it reports a single `onTap`. A double tap
                        // calls `onSelect` only on an element that is already selected and not
                        // being edited, and never for image, SVG or placeholder-image types.
                        detectTapGestures(
                            onDoubleTap = {
                                if (
                                    isEditing ||
                                    !isSelected ||
                                    element.type == ElementType.IMAGE ||
                                    element.type == ElementType.SVG_GRAPH ||
                                    element.type == ElementType.PLACEHOLDER_IMAGE
                                ) return@detectTapGestures

                                onSelect(element.id)
                            },
                            onTap = {
                                if (isSelected && !isEditing &&
                                    (element.type == ElementType.TEXT ||
                                    element.type == ElementType.PLACEHOLDER_TEXT)
                                ) {
                                    // A single tap on a selected text or placeholder-text element
                                    // starts editing. The return keeps that tap from also reaching
                                    // `SelectHandler`.
                                    onEditingChange(true)
                                    return@detectTapGestures
                                }
                                // Any other tap selects an unselected element. SelectHandler's
                                // clearing (null) has no counterpart in onSelect, so it is dropped.
                                SelectHandler(isEditing, isSelected, { id -> if (id != null) onSelect(id) }, element)(it)
                            }
                        )
                    }
            )
    ) {
        // Rotation is applied only to this inner layer's drawing. The outer box's layout bounds
        // and pointer input stay axis-aligned, so the touch area does not turn with the element.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    rotationZ = localRotation
                }
        ) {
            // Because `content` receives the local values, it redraws on each gesture frame before
            // anything is committed.
            content(localPosition, localSize, localRotation)

            if (isSelected && enableEdit) {
                // `onRotateChanged` only updates local rotation. The new rotation is committed by
                // `onDragEnd`, together with the current local position and size, through the
                // latest element.
                SelectionBorder(
                    element = element,
                    rotation = localRotation,
                    onUpdate = onUpdate,
                    onDelete = { onDelete(element.id) },
                    onDragStart = { isGestureActive = true },
                    onRotateChanged = { newRotation -> localRotation = newRotation },
                    onDragEnd = {
                        isGestureActive = false // 手势结束时将其设置为 false
                        onUpdate(
                            currentElement.value.copy(
                                position = localPosition,
                                size = localSize,
                                rotation = localRotation
                            )
                        )
                    },
                    isEditing = isEditing,
                    onClose = {
                        onEditingChange(false)
                    }
                )

                // The resize handles are hidden while editing. An image with a known aspect ratio
                // gets four ratio-locked handles; every other element gets four free ones. Only
                // the ratio-locked handles pass the `content_cropShape` string, which changes
                // whenever either value does.
                if (!isEditing) {
                    if (element.type == ElementType.IMAGE && aspectRatio != null) {
                        // This is the right edge. Width follows the drag with a floor of 50 dp,
                        // and height is derived as width / ratio. For example, ratio 1.5, width
                        // 150 and a +60 px drag at density 2 give width 180 and height 120. No
                        // start callback is passed, so the gesture flag is set on each frame.
                        ResizeHandle(
                            onDrag = { dragAmount ->
                                isGestureActive = true // 在调整大小时
                                val newWidth = max(localSize.width + dragAmount.x / density.density, 50f)
                                val newHeight = newWidth / aspectRatio

                                localSize = Size(newWidth, newHeight)
                            },
                            onDragEnd = {
                                Log.d("ResizeEnd", "Right resize end, content: ${currentElement.value.content}, cropShape: ${currentElement.value.cropShape}")
                                isGestureActive = false // 调整大小结束时设置为 false
                                onUpdate(
                                    currentElement.value.copy(
                                        position = localPosition,
                                        size = localSize,
                                        rotation = localRotation
                                    )
                                )
                            },
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .offset(x = 8.dp, y = 0.dp)
                                .size(16.dp),
                            "${element.content}_${element.cropShape}"
                        )

                        // This is the left edge. Width grows as the drag goes left. Position
                        // shifts by the width and height deltas, which keeps the right and bottom
                        // edges fixed. For example, width 150 and height 100 at ratio 1.5, with a
                        // −30 px drag at density 1, give 180 × 120 and move the position by (−30,
                        // −20).
                        ResizeHandle(
                            onDrag = { dragAmount ->
                                isGestureActive = true // 在调整大小时
                                val newWidth = max(localSize.width - dragAmount.x / density.density, 50f)
                                val newHeight = newWidth / aspectRatio
                                val dx = localSize.width - newWidth
                                val dy = localSize.height - newHeight

                                localSize = Size(newWidth, newHeight)
                                localPosition = Offset(
                                    localPosition.x + dx,
                                    localPosition.y + dy
                                )
                            },
                            onDragEnd = {
                                isGestureActive = false // 调整大小结束时设置为 false
                                onUpdate(
                                    currentElement.value.copy(
                                        position = localPosition,
                                        size = localSize,
                                        rotation = localRotation
                                    )
                                )
                            },
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .offset(x = (-8).dp, y = 0.dp)
                                .size(16.dp),
                            "${element.content}_${element.cropShape}"
                        )

                        // This is the bottom edge. Height follows the drag with a floor of 50 dp,
                        // and width is derived as height × ratio without a floor of its own. For
                        // example, ratio 0.5 at the minimum height of 50 gives width 25.
                        ResizeHandle(
                            onDrag = { dragAmount ->
                                isGestureActive = true // 在调整大小时
                                val newHeight = max(localSize.height + dragAmount.y / density.density, 50f)
                                val newWidth = newHeight * aspectRatio

                                localSize = Size(newWidth, newHeight)
                            },
                            onDragEnd = {
                                isGestureActive = false // 调整大小结束时设置为 false
                                onUpdate(
                                    currentElement.value.copy(
                                        position = localPosition,
                                        size = localSize,
                                        rotation = localRotation
                                    )
                                )
                            },
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .offset(x = 0.dp, y = 8.dp)
                                .size(16.dp),
                            "${element.content}_${element.cropShape}"
                        )

                        // This is the top edge, the mirror of the left handle. Height changes
                        // opposite to the drag, and the position is shifted by both deltas, so the
                        // right and bottom edges stay where they were.
                        ResizeHandle(
                            onDrag = { dragAmount ->
                                isGestureActive = true // 在调整大小时
                                val newHeight = max(localSize.height - dragAmount.y / density.density, 50f)
                                val newWidth = newHeight * aspectRatio
                                val dx = localSize.width - newWidth
                                val dy = localSize.height - newHeight

                                localSize = Size(newWidth, newHeight)
                                localPosition = Offset(
                                    localPosition.x + dx,
                                    localPosition.y + dy
                                )
                            },
                            onDragEnd = {
                                isGestureActive = false // 调整大小结束时设置为 false
                                onUpdate(
                                    currentElement.value.copy(
                                        position = localPosition,
                                        size = localSize,
                                        rotation = localRotation
                                    )
                                )
                            },
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .offset(x = 0.dp, y = (-8).dp)
                                .size(16.dp),
                            "${element.content}_${element.cropShape}"
                        )
                    } else {
                        // This is the free right edge. Only width changes, with a floor of 100 dp,
                        // and height is left as it is. The other free handles use the same floor
                        // for width and 40 dp for height.
                        ResizeHandle(
                            onDrag = { dragAmount ->
                                isGestureActive = true // 在调整大小时
                                val newWidth = max(localSize.width + dragAmount.x / density.density, 100f)

                                localSize = Size(newWidth, localSize.height)
                            },
                            onDragEnd = {
                                isGestureActive = false // 调整大小结束时设置为 false
                                onUpdate(
                                    currentElement.value.copy(
                                        position = localPosition,
                                        size = localSize,
                                        rotation = localRotation
                                    )
                                )
                            },
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .offset(x = 8.dp, y = 0.dp)
                                .size(16.dp)
                        )
                        // This is the free left edge. x shifts by the width change, so the right
                        // edge stays fixed. For example, width 200 and a +50 px drag at density 1
                        // give width 150 and move x by +50. Once the width reaches the 100 dp
                        // floor, further drag moves nothing.
                        ResizeHandle(
                            onDrag = { dragAmount ->
                                isGestureActive = true // 在调整大小时
                                val newWidth = max(localSize.width - dragAmount.x / density.density, 100f)
                                val dx = localSize.width - newWidth

                                localSize = Size(newWidth, localSize.height)
                                localPosition = Offset(localPosition.x + dx, localPosition.y)
                            },
                            onDragEnd = {
                                isGestureActive = false // 调整大小结束时设置为 false
                                onUpdate(
                                    currentElement.value.copy(
                                        position = localPosition,
                                        size = localSize,
                                        rotation = localRotation
                                    )
                                )
                            },
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .offset(x = (-8).dp, y = 0.dp)
                                .size(16.dp)
                        )
                        // This is the free bottom edge. Only height changes, it cannot go below 40
                        // dp, and the position stays fixed, so the element grows or shrinks
                        // downward from its top edge.
                        ResizeHandle(
                            onDrag = { dragAmount ->
                                isGestureActive = true // 在调整大小时
                                val newHeight = max(localSize.height + dragAmount.y / density.density, 40f)

                                localSize = Size(localSize.width, newHeight)
                            },
                            onDragEnd = {
                                isGestureActive = false // 调整大小结束时设置为 false
                                onUpdate(
                                    currentElement.value.copy(
                                        position = localPosition,
                                        size = localSize,
                                        rotation = localRotation
                                    )
                                )
                            },
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .offset(x = 0.dp, y = 8.dp)
                                .size(16.dp)
                        )
                        // This is the free top edge. y shifts by the height change, so the bottom
                        // edge stays fixed. For example, height 80 and a −20 px drag at density 1
                        // give height 100 and move y by −20.
                        ResizeHandle(
                            onDrag = { dragAmount ->
                                isGestureActive = true // 在调整大小时
                                val newHeight = max(localSize.height - dragAmount.y / density.density, 40f)
                                val dy = localSize.height - newHeight

                                localSize = Size(localSize.width, newHeight)
                                localPosition = Offset(localPosition.x, localPosition.y + dy)
                            },
                            onDragEnd = {
                                isGestureActive = false // 调整大小结束时设置为 false
                                onUpdate(
                                    currentElement.value.copy(
                                        position = localPosition,
                                        size = localSize,
                                        rotation = localRotation
                                    )
                                )
                            },
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .offset(x = 0.dp, y = (-8).dp)
                                .size(16.dp)
                        )
                    }
                }
            }
        }
    }
}
