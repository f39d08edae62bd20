/*
 * Follows one pointer from first press to release and turns it into a ruler action, a drag of the
 * current selection, a lasso selection or a tap selection. It returns with nothing done when no
 * ruler state exists. If the ruler code does not claim the press, a press on the selected group
 * starts a drag; any other press collects a lasso path. Inputs and callbacks are State holders
 * read at each use, so callbacks swapped during a gesture take effect. Results leave only through
 * those callbacks and lassoPreview, which is cleared on release.
 */
package com.jalvidor.livenote.handwriting

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.jalvidor.livenote.editElement.Stroke
import kotlin.math.hypot

/**
 * 处理单指笔画手势（选择/拖动/套索/尺子）。
 *
 * @param density displayDensity，用于像素坐标↔笔画坐标系转换。
 * @param rulerStateRef 尺子状态引用；为 null 时直接返回，不处理手势。
 * @param selectedIdsState 当前选中的笔画 id 集合。
 * @param strokesState  当前笔画列表（用于命中测试）。
 * @param onDragStartState 拖动开始回调：传入当前选中 id 集合。
 * @param onMoveState   拖动中回调：传入笔画位移（笔画坐标系）。
 * @param onMoveEndState 拖动结束回调。
 * @param lassoPreview  套索预览点列表；写空表示结束。
 * @param onSelectState 套索完成或单击命中后的选择回调。
 * @param onRulerChangeState 尺子状态变更回调。
 */
internal suspend fun AwaitPointerEventScope.handleStrokeGesture(
    density: Float,
    rulerEnabled: Boolean,
    rulerStateRef: androidx.compose.runtime.State<InkRulerState?>,
    selectedIdsState: androidx.compose.runtime.State<Set<String>>,
    strokesState: androidx.compose.runtime.State<List<Stroke>>,
    onDragStartState: androidx.compose.runtime.State<((Set<String>) -> Unit)?>,
    onMoveState: androidx.compose.runtime.State<((Set<String>, Offset) -> Unit)?>,
    onMoveEndState: androidx.compose.runtime.State<(() -> Unit)?>,
    lassoPreview: androidx.compose.runtime.MutableState<List<Offset>>,
    onSelectState: androidx.compose.runtime.State<((Set<String>) -> Unit)?>,
    onRulerChangeState: androidx.compose.runtime.State<((InkRulerState) -> Unit)?>,
) {
    // requireUnconsumed = false lets the gesture start even when another handler already consumed
    // this press.
    val down = awaitFirstDown(requireUnconsumed = false)
    val startPx = down.position
    // Pixel positions divided by density give stroke coordinates; for example, 300 px at density 2
    // becomes 150.
    val startLogical = Offset(startPx.x / density, startPx.y / density)
    // A null ruler state ends the gesture here, before any selection or lasso handling.
    val ruler = rulerStateRef.value ?: return
    // When the ruler code claims the press, ruler updates go to the current callback and no
    // selection logic runs.
    if (tryHandleRulerGesture(down, density, rulerEnabled, ruler) { onRulerChangeState.value?.invoke(it) }) {
        return
    }

    // 检查起点是否在已选中笔画上 → 拖动模式
    val currentSelected = selectedIdsState.value
    val touchedSelected = StrokeHitTester.touchesSelectedGroup(
        strokesState.value, currentSelected, startLogical
    )

    // Dragging needs both a non-empty selection and a press that lands on it.
    if (touchedSelected && currentSelected.isNotEmpty()) {
        // 拖动模式：回调选中集外部拖动逻辑
        onDragStartState.value?.invoke(currentSelected)
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.find { it.id == down.id }
            // Release or loss of the tracked pointer ends the drag, and onMoveEnd fires exactly
            // once.
            if (change == null || !change.pressed) {
                onMoveEndState.value?.invoke()
                break
            }
            // This is the step since the previous event, not since the press, so the receiver must
            // add the steps up itself.
            val dragDelta = change.position - change.previousPosition
            if (dragDelta != Offset.Zero) {
                // Per-event delta in stroke units; for example, 10 px at density 2.5 moves the
                // selection 4.
                val logicalDelta = Offset(dragDelta.x / density, dragDelta.y / density)
                // The selection captured at the press is sent on every step, so selection changes
                // during the drag are not picked up.
                onMoveState.value?.invoke(currentSelected, logicalDelta)
            }
            // Consumed so other pointer handlers do not also react to this move.
            change.consume()
        }
    } else {
        // 套索选择模式：采集轨迹
        val lassoPoints = mutableListOf<Offset>()
        lassoPoints.add(startLogical)
        lassoPreview.value = lassoPoints.toList()

        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.find { it.id == down.id }
            if (change == null || !change.pressed) {
                lassoPreview.value = emptyList()
                // The press point is always in the list, so any release with fewer than three
                // points counts as a tap at the press point.
                if (lassoPoints.size >= 3) {
                    val hitIds = StrokeHitTester.findStrokesInPolygon(
                        strokesState.value, lassoPoints
                    )
                    onSelectState.value?.invoke(hitIds)
                } else if (lassoPoints.size >= 1) {
                    // 单击命中测试
                    val hitStroke = StrokeHitTester.findStrokeAt(
                        strokesState.value, startLogical
                    )
                    // A miss sends an empty set.
                    onSelectState.value?.invoke(
                        hitStroke?.id?.let { setOf(it) } ?: emptySet()
                    )
                }
                break
            }
            val px = change.position
            val logical = Offset(px.x / density, px.y / density)
            val lastPt = lassoPoints.lastOrNull()
            // Points closer than 2 stroke units to the last kept point are skipped; at density 2,
            // a 3 px move (1.5 units) is dropped.
            if (lastPt == null || hypot(logical.x - lastPt.x, logical.y - lastPt.y) >= 2f) {
                lassoPoints.add(logical)
                // A copy is published so the preview never shares the list that keeps growing.
                lassoPreview.value = lassoPoints.toList()
            }
            change.consume()
        }
    }
}
