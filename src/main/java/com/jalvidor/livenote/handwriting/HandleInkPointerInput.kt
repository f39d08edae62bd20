/*
 * Turns one pointer gesture into a ruler adjustment, an erase, or a stroke, depending on the mode
 * flags and ruler state when the first finger lands. The ruler gets first claim on the touch-down.
 * If it declines, the gesture goes to the eraser, then to ruler-guided drawing, then to plain
 * freehand sampling. Positions are divided by scale before any callback sees them. A second
 * pressed finger ends the gesture, and the drawing paths then clear the preview without
 * committing.
 */
package com.jalvidor.livenote.handwriting

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.jvm.internal.Ref
import kotlin.math.hypot

/**
 * 单指笔迹输入：标尺手势、橡皮擦、贴合标尺的直线或自由笔迹采样，并实时推送预览。
 */
internal suspend fun AwaitPointerEventScope.handleInkPointerInput(
    currentRuler: Ref.ObjectRef<InkRulerState?>,
    isRulerEnabled: Boolean,
    onRulerStateChange: ((InkRulerState) -> Unit)?,
    scale: Float,
    isEraserMode: Boolean,
    onEraseStart: () -> Unit,
    onEraseSegment: (List<Offset>) -> Unit,
    onEraseEnd: () -> Unit,
    isDrawingMode: Boolean,
    onPreviewUpdate: (List<StrokeSample>) -> Unit,
    onStrokeFinished: (List<StrokeSample>) -> Unit,
) {
    // Accepting an already consumed down lets this handler start even when another pointer handler
    // saw the event first.
    val down = awaitFirstDown(requireUnconsumed = false)
    // The ruler-gesture check gets this snapshot, while later updates arrive through currentRuler
    // via RulerAdjustCallback.
    val rulerForGesture = currentRuler.element
    if (isRulerEnabled && rulerForGesture != null && onRulerStateChange != null) {
        val handled = tryHandleRulerGesture(
            down,
            scale,
            true,
            rulerForGesture,
            RulerAdjustCallback(currentRuler, onRulerStateChange),
        )
        if (handled) return
    }

    val samples = mutableListOf<StrokeSample>()
    val startTimeMs = System.currentTimeMillis()
    // Screen position is divided by zoom, e.g. x 300 at scale 2 becomes document x 150.
    val firstPoint = Offset(down.position.x / scale, down.position.y / scale)

    if (isEraserMode) {
        onEraseStart()
        // The finally block runs onEraseEnd even if the coroutine is cancelled while waiting, so
        // every onEraseStart is paired with an end.
        try {
            var lastErasePoint: Offset = firstPoint
            // A single-point segment reports the touch-down location before any movement.
            onEraseSegment(listOf(firstPoint))
            while (true) {
                val event = awaitPointerEvent()
                val pressed = event.changes.filter { it.pressed }
                if (pressed.size > 1) break
                val change = pressed.firstOrNull() ?: break
                if (!change.pressed) break
                val docPoint = Offset(change.position.x / scale, change.position.y / scale)
                val dist = hypot((docPoint.x - lastErasePoint.x).toDouble(), (docPoint.y - lastErasePoint.y).toDouble()).toFloat()
                // Shorter moves are folded into the next segment because lastErasePoint stays put,
                // e.g. a move of (1, 1) measures 1.41 and is skipped.
                if (dist >= 1.5f) {
                    onEraseSegment(listOf(lastErasePoint, docPoint))
                    lastErasePoint = docPoint
                }
                change.consume()
            }
        } finally {
            onEraseEnd()
        }
        return
    }

    if (!isDrawingMode) {
        // Neither erasing nor drawing: just clear the preview
        onPreviewUpdate.invoke(emptyList())
        return
    }

    val ruler = if (isRulerEnabled) currentRuler.element else null
    if (ruler != null) {
        // A stroke that starts near the ruler becomes a straight line along the guide, and
        // guideSign stays fixed for the whole stroke.
        val snappedStart = InkRulerGeometry.shouldSnapToRuler(firstPoint, ruler)
        val guideSign = if (snappedStart) InkRulerGeometry.pickGuideSign(firstPoint, ruler) else 0f
        val anchor =
            if (snappedStart) InkRulerGeometry.clampOntoDrawingGuide(firstPoint, ruler, guideSign) else firstPoint
        var tip: Offset = anchor
        // 落笔即显示起点预览
        if (!snappedStart) {
            // Only freehand strokes keep raw samples, because a snapped stroke is rebuilt from
            // anchor and tip.
            samples.add(StrokeSample(firstPoint.x, firstPoint.y, startTimeMs))
        }
        emitPreview(snappedStart, onPreviewUpdate, anchor, tip, samples)

        while (true) {
            val event = awaitPointerEvent()
            val pressed = event.changes.filter { it.pressed }
            // A second finger cancels the ruler stroke: the preview is cleared and nothing is
            // committed.
            if (pressed.size > 1) {
                onPreviewUpdate.invoke(emptyList())
                return
            }
            val change = pressed.firstOrNull() ?: break
            if (!change.pressed) break
            val docPoint = Offset(change.position.x / scale, change.position.y / scale)
            // Reading the latest ruler makes the guide follow a ruler moved mid-stroke, with the
            // gesture-start ruler as fallback.
            val r = currentRuler.element ?: ruler
            if (snappedStart) {
                // Only the tip follows the finger, and the anchor stays where the stroke began on
                // the guide.
                tip = InkRulerGeometry.clampOntoDrawingGuide(docPoint, r, guideSign)
                emitPreview(snappedStart, onPreviewUpdate, anchor, tip, samples)
            } else {
                val nowMs = System.currentTimeMillis()
                val last = samples.lastOrNull()
                val next = StrokeSample(docPoint.x, docPoint.y, nowMs)
                val isFirstFreehandMove = last == null
                val distanceOk =
                    last == null || hypot((next.x - last.x).toDouble(), (next.y - last.y).toDouble()).toFloat() >= 1.5f
                if (isFirstFreehandMove || distanceOk) {
                    samples.add(next)
                    emitPreview(snappedStart, onPreviewUpdate, anchor, tip, samples)
                }
            }
            change.consume()
        }

        // The straight line is committed only if it is at least 1 document unit long, so a tap on
        // the ruler only clears the preview.
        val distanceOk = hypot((tip.x - anchor.x).toDouble(), (tip.y - anchor.y).toDouble()).toFloat() >= 1f
        when {
            snappedStart && distanceOk -> {
                onStrokeFinished(InkRulerGeometry.samplesAlongLine(anchor, tip))
            }
            // A freehand stroke needs a second accepted sample, and a tap leaves only the first
            // point, so its preview is cleared instead.
            !snappedStart && samples.size >= 2 -> {
                onStrokeFinished(samples.toList())
            }
            else -> {
                onPreviewUpdate(emptyList())
            }
        }
        return
    }

    samples.add(StrokeSample(firstPoint.x, firstPoint.y, startTimeMs))
    onPreviewUpdate(samples.toList())
    while (true) {
        val event = awaitPointerEvent()
        val pressed = event.changes.filter { it.pressed }
        if (pressed.size > 1) {
            onPreviewUpdate.invoke(emptyList())
            onPreviewUpdate.invoke(emptyList())
            return
        }
        val change = pressed.firstOrNull() ?: break
        if (!change.pressed) break

        val x = change.position.x / scale
        val y = change.position.y / scale
        val nowMs = System.currentTimeMillis()
        val last = samples.lastOrNull()
        val next = StrokeSample(x, y, nowMs)
        // Skip points closer than 1.5 to the previous sample.
        val accept =
            last == null || hypot((next.x - last.x).toDouble(), (next.y - last.y).toDouble()).toFloat() >= 1.5f
        if (accept) {
            samples.add(next)
            onPreviewUpdate.invoke(samples.toList())
        }
        change.consume()
    }

    // As in the ruler path, a single-sample stroke such as a tap is dropped and its preview
    // cleared.
    if (samples.size > 1) {
        onStrokeFinished(samples.toList())
    } else {
        onPreviewUpdate.invoke(emptyList())
    }
}

/**
 * A ruler stroke previews as the straight line from anchor to tip, and a freehand stroke previews a
 * copy of its samples.
 */
private fun emitPreview(
    snappedStart: Boolean,
    onPreviewUpdate: (List<StrokeSample>) -> Unit,
    anchor: Offset,
    tip: Offset,
    samples: List<StrokeSample>,
) {
    if (snappedStart) {
        onPreviewUpdate(InkRulerGeometry.samplesAlongLine(anchor, tip))
    } else {
        onPreviewUpdate(samples.toList())
    }
}
