package com.jalvidor.livenote.editElement

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/**
 * 处理大小变化的拖动手柄组件
 * @param onDrag 当用户拖动手柄时调用的回调
 * @param onDragEnd 拖动结束时调用的回调
 * @param modifier 应用于组件的修饰符
 * @param key 重置pointerInput的键
 */
@Composable
fun ResizeHandle(
    onDrag: (Offset) -> Unit,
    onDragEnd: () -> Unit,
    modifier: Modifier = Modifier,
    key: Any? = null
) {
    // The pointer block is remembered per callback pair, so pointerInput restarts when key,
    // onDrag or onDragEnd changes and never keeps calling stale lambdas. zIndex 20 draws the
    // handle above lower-zIndex siblings.
    Box(
        modifier = modifier
            .zIndex(20f)
            .background(Color.Blue, CircleShape)
            .border(2.dp, Color.White, CircleShape)
            .pointerInput(
                key, remember<suspend PointerInputScope.() -> Unit>(onDrag, onDragEnd) {
                    {
                        // dragAmount is the change since the last event, not the total. Consuming
                        // each change keeps parent gesture handlers from also acting on it.
                        detectDragGestures(
                            onDragStart = { },
                            onDragEnd = {
                                onDragEnd()
                            },
                            onDrag = { change, dragAmount ->
                                change.consume()
                                onDrag(dragAmount)
                            }
                        )
                    }
                }
            )
    )
}
