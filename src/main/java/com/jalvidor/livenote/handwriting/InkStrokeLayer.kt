/*
 * Draws handwritten strokes in a Compose layer and turns pointer input into callbacks for adding
 * strokes, erasing, lasso selection, moving a selection and adjusting a ruler. InkStrokeLayer
 * picks one input modifier by mode: lasso or move in stroke-select mode, ruler-only adjustment
 * when neither drawing nor erasing, or inkPointerInput for drawing and erasing. Pointer positions
 * are divided by density into logical units before they are stored or reported, and multiplied
 * back when drawn. Rendering either stretches a bitmap built off the main thread and cached in
 * StrokeLayerBitmapCache, or redraws everything each frame through drawInkLayerContent.
 * tryHandleRulerGesture is shared by every input path, so a press that starts on a ruler handle
 * adjusts the ruler instead of drawing, erasing or selecting.
 */
package com.jalvidor.livenote.handwriting

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke as DrawStroke
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.jalvidor.livenote.editElement.PenStyle
import com.jalvidor.livenote.editElement.Stroke
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * Gesture coroutines outlive single compositions, so the values they read are wrapped in state
 * objects: mutable states carry previews from input to the canvas, and updated-state holders give
 * long-running pointerInput blocks the latest strokes, selection, pen and callbacks without
 * restarting them.
 */
@Composable
fun InkStrokeLayer(
    strokes: List<Stroke>,
    modifier: Modifier = Modifier,
    isDrawingMode: Boolean = false,
    isEraserMode: Boolean = false,
    isStrokeSelectMode: Boolean = false,
    selectedStrokeIds: Set<String> = emptySet(),
    currentPenColor: Color = Color.Black,
    currentStrokeWidth: Float = 4f,
    currentPenStyle: PenStyle = PenStyle.PEN,
    currentPenOpacity: Float = 1f,
    onStrokeAdd: ((Stroke) -> Unit)? = null,
    onEraseStart: (() -> Unit)? = null,
    onEraseSegment: ((List<Offset>) -> Unit)? = null,
    onEraseEnd: (() -> Unit)? = null,
    onStrokeSelect: ((Set<String>) -> Unit)? = null,
    onStrokeDragStart: ((Set<String>) -> Unit)? = null,
    onStrokeMove: ((Set<String>, Offset) -> Unit)? = null,
    onStrokeMoveEnd: (() -> Unit)? = null,
    previewSamples: List<StrokeSample>? = null,
    isRulerEnabled: Boolean = false,
    rulerState: InkRulerState? = null,
    onRulerStateChange: ((InkRulerState) -> Unit)? = null,
    staticStrokeCache: Boolean = false,
    strokeCacheMaxEdgePx: Int? = null,
    strokeCachePreview: Boolean = false,
) {
    // Samples of the stroke being drawn, in logical units; written by inkPointerInput's preview
    // callback and cleared when the stroke ends.
    val livePreview = remember { mutableStateOf<List<StrokeSample>>(emptyList()) }
    // Lasso polygon in logical units, built while dragging in select mode and emptied once the
    // selection is reported.
    val lassoPreview = remember { mutableStateOf<List<Offset>>(emptyList()) }
    // The stroke-finish lambda is captured when pointerInput starts, and pen settings are not
    // among its keys, so it reads these holders to apply the pen in effect when the stroke ends.
    val penColorState = rememberUpdatedState(currentPenColor)
    val penWidthState = rememberUpdatedState(currentStrokeWidth)
    val penStyleState = rememberUpdatedState(currentPenStyle)
    val penOpacityState = rememberUpdatedState(currentPenOpacity)
    val currentStrokes = rememberUpdatedState(strokes)
    val currentSelection = rememberUpdatedState(selectedStrokeIds)
    val currentOnStrokeSelect = rememberUpdatedState(onStrokeSelect)
    val currentOnStrokeDragStart = rememberUpdatedState(onStrokeDragStart)
    val currentOnStrokeMove = rememberUpdatedState(onStrokeMove)
    val currentOnStrokeMoveEnd = rememberUpdatedState(onStrokeMoveEnd)
    val currentRulerState = rememberUpdatedState(rulerState)
    val currentOnRulerStateChange = rememberUpdatedState(onRulerStateChange)
    // Density is read in composition because the bitmap is rendered in a background coroutine
    // outside any draw scope.
    val densityValue = LocalDensity.current.density
    // Recomputed only when the strokes list changes, so a recomposition with equal strokes keeps
    // the same cache key and does not trigger a new render.
    val strokesRevision = remember(strokes) { StrokeLayerBitmapCache.strokesRevisionFast(strokes) }
    // Static, non-interactive content is drawn from a cached bitmap.
    val canUseBitmap =
        staticStrokeCache && !isDrawingMode && !isEraserMode && !isStrokeSelectMode && !isRulerEnabled && previewSamples == null && strokes.isNotEmpty()
    // Zero until the first measure, so the first frame always uses the vector drawing branch even
    // when the bitmap cache is allowed.
    var layerSize by remember { mutableStateOf(IntSize.Zero) }

    // Select mode is checked first and wins over drawing or erasing; the second branch handles
    // idle mode, where only the ruler, if enabled, reacts to touches.
    val inputModifier = when {
        isStrokeSelectMode -> Modifier
            .pointerInput(isStrokeSelectMode, isRulerEnabled) {
                awaitEachGesture {
                    // A press on a ruler handle is given to the ruler first; tryHandleRulerGesture
                    // returns false without consuming anything when the press misses both handles.
                    val down = awaitFirstDown()
                    val ruler = currentRulerState.value
                    if (
                        ruler != null &&
                        tryHandleRulerGesture(
                            down = down,
                            density = density,
                            isRulerEnabled = isRulerEnabled,
                            initialRuler = ruler,
                            onRulerChange = { currentOnRulerStateChange.value?.invoke(it) },
                        )
                    ) {
                        return@awaitEachGesture
                    }
                    // Positions stay in pixels here and are divided by density only when a delta
                    // or lasso point is produced.
                    val startRaw = down.position
                    var end = startRaw
                    // With a selection that still matches at least one current stroke, a drag
                    // anywhere on the layer moves the selection; otherwise the drag draws a lasso.
                    if (currentSelection.value.isNotEmpty() && currentStrokes.value.any { it.id in currentSelection.value }) {
                        var lastPos = startRaw
                        // The ids are captured once, so every move in this drag reports the same
                        // set even if the selection changes meanwhile.
                        val dragIds = currentSelection.value
                        currentOnStrokeDragStart.value?.invoke(dragIds)
                        try {
                            // drag follows only the pointer that went down and returns when it
                            // lifts or the gesture is cancelled.
                            drag(down.id) { change ->
                                val current = change.position
                                // Deltas are per event and in logical units: at density 2, a move
                                // from x 100 px to x 106 px reports a delta x of 3.
                                val delta = Offset(
                                    (current.x - lastPos.x) / density,
                                    (current.y - lastPos.y) / density,
                                )
                                // Events without movement are not reported, so the listener
                                // receives only real displacement.
                                if (delta != Offset.Zero) {
                                    currentOnStrokeMove.value?.invoke(dragIds, delta)
                                }
                                // lastPos is advanced after every event, so each delta is relative
                                // to the previous event rather than to the press point.
                                lastPos = current
                                change.consume()
                            }
                        } finally {
                            // Runs on normal lift and also when the coroutine is cancelled, so a
                            // started move is always closed.
                            currentOnStrokeMoveEnd.value?.invoke()
                        }
                    } else {
                        drag(down.id) { change ->
                            end = change.position
                            // The list is copied rather than mutated so the state receives a new
                            // value and the canvas redraws.
                            val path = lassoPreview.value.toMutableList()
                            if (path.isEmpty()) {
                                // The press point is added only before the first drag point, so
                                // the polygon starts where the finger went down.
                                path.add(Offset(startRaw.x / density, startRaw.y / density))
                            }
                            path.add(Offset(end.x / density, end.y / density))
                            lassoPreview.value = path
                            change.consume()
                        }
                        // Hit testing uses the latest strokes through the updated-state holder,
                        // not the list seen when pointerInput started.
                        val selected = StrokeHitTester.findStrokesInPolygon(
                            strokes = currentStrokes.value,
                            polygon = lassoPreview.value,
                        )
                        currentOnStrokeSelect.value?.invoke(selected)
                        // Clearing after the callback removes the lasso outline from the next
                        // frame.
                        lassoPreview.value = emptyList()
                    }
                }
            }

        !isDrawingMode && !isEraserMode ->
            if (isRulerEnabled) {
                Modifier.rulerAdjustInput(
                    isRulerEnabled = isRulerEnabled,
                    rulerState = rulerState,
                    onRulerStateChange = onRulerStateChange,
                )
            }
            else Modifier

        else -> Modifier.inkPointerInput(
            isDrawingMode = isDrawingMode,
            isEraserMode = isEraserMode,
            isRulerEnabled = isRulerEnabled,
            rulerState = rulerState,
            onRulerStateChange = onRulerStateChange,
            onStrokeFinished = { samples ->
                if (samples.size > 1) {
                    // The pen colour is combined with the opacity at lift time, and only strokes
                    // with at least two samples are saved, so a tap without movement adds nothing.
                    onStrokeAdd?.invoke(
                        Stroke(
                            points = samples.toOffsets(),
                            samples = samples,
                            color = penColorState.value.copy(alpha = penOpacityState.value),
                            width = penWidthState.value,
                            style = penStyleState.value,
                        ),
                    )
                }
                livePreview.value = emptyList()
            },
            onEraseStart = { onEraseStart?.invoke() },
            onEraseSegment = { points ->
                if (points.isNotEmpty()) {
                    // Empty erase paths are filtered out before reaching the caller.
                    onEraseSegment?.invoke(points)
                }
            },
            onEraseEnd = { onEraseEnd?.invoke() },
            onPreviewUpdate = { livePreview.value = it },
        )
    }

    // Both canvas branches attach this, so the size is known whichever branch draws.
    val sizeModifier = Modifier.onSizeChanged { layerSize = it }
    // Takes the bitmap route only once a non-zero size has been measured; otherwise strokes are
    // drawn as vectors.
    if (canUseBitmap && layerSize.width > 0 && layerSize.height > 0) {
        val width = layerSize.width
        val height = layerSize.height
        // Combines the requested maximum edge with the preview flag; the result feeds both the
        // render size and the effect keys below.
        val effectiveMaxEdgePx = StrokeLayerBitmapCache.effectiveMaxEdgePx(
            strokeCacheMaxEdgePx,
            strokeCachePreview,
        )
        // The render size may differ from the layout size; drawImage below stretches the bitmap
        // back to the canvas size.
        val renderSize = remember(
            width,
            height,
            effectiveMaxEdgePx,
        ) {
            StrokeLayerBitmapCache.fitRenderSize(width, height, effectiveMaxEdgePx)
        }
        // Kept across revisions, so the previous bitmap stays on screen until the new one is
        // ready; before the first one exists the canvas draws nothing.
        val cachedBitmap = remember { mutableStateOf<ImageBitmap?>(null) }
        // A change in revision, render size, maximum edge or preview flag cancels the running
        // render and starts a new one.
        LaunchedEffect(strokesRevision, renderSize, effectiveMaxEdgePx, strokeCachePreview) {
            // A hit for the same revision and render size skips rendering entirely.
            val cached = StrokeLayerBitmapCache.get(strokesRevision, renderSize.width, renderSize.height)
            if (cached != null) {
                cachedBitmap.value = cached
                return@LaunchedEffect
            }
            // Rendering runs on the Default dispatcher and the result is assigned on resumption,
            // which redraws the canvas.
            cachedBitmap.value = withContext(Dispatchers.Default) {
                renderStrokeLayerBitmap(
                    strokes = strokes,
                    strokesRevision = strokesRevision,
                    layoutWidth = width,
                    layoutHeight = height,
                    densityValue = densityValue,
                    strokeCacheMaxEdgePx = strokeCacheMaxEdgePx,
                    strokeCachePreview = strokeCachePreview,
                )
            }
        }
        // The input modifier stays attached in bitmap mode, although canUseBitmap is false in
        // every drawing, erasing, select and ruler mode.
        Canvas(
            modifier = modifier
                .fillMaxSize()
                .then(sizeModifier)
                .then(inputModifier),
        ) {
            // Scales the whole bitmap to the canvas pixel size; for example a 1000 by 500 bitmap
            // on a 2000 by 1000 canvas is drawn at twice its size.
            cachedBitmap.value?.let { bitmap ->
                drawImage(
                    image = bitmap,
                    srcOffset = IntOffset.Zero,
                    srcSize = IntSize(bitmap.width, bitmap.height),
                    dstOffset = IntOffset.Zero,
                    dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
                )
            }
        }
    } else {
        // Vector path: everything is redrawn each frame from current state, including previews and
        // the ruler.
        Canvas(
            modifier = modifier
                .fillMaxSize()
                .then(sizeModifier)
                .then(inputModifier),
        ) {
            // Preview states are read inside the draw lambda, so their changes redraw only this
            // canvas.
            drawInkLayerContent(
                strokes = strokes,
                selectedStrokeIds = selectedStrokeIds,
                lassoPreview = lassoPreview.value,
                previewSamples = previewSamples,
                livePreview = livePreview.value,
                currentPenColor = currentPenColor,
                currentStrokeWidth = currentStrokeWidth,
                currentPenStyle = currentPenStyle,
                currentPenOpacity = currentPenOpacity,
                isRulerEnabled = isRulerEnabled,
                rulerState = rulerState,
                density = density,
            )
        }
    }
}

/**
 * Drawing order sets layering: committed strokes with selection markers first, then the lasso,
 * then the live stroke, then the ruler on top; all inputs are in logical units and are scaled by
 * density.
 */
private fun DrawScope.drawInkLayerContent(
    strokes: List<Stroke>,
    selectedStrokeIds: Set<String>,
    lassoPreview: List<Offset>,
    previewSamples: List<StrokeSample>?,
    livePreview: List<StrokeSample>,
    currentPenColor: Color,
    currentStrokeWidth: Float,
    currentPenStyle: PenStyle,
    currentPenOpacity: Float,
    isRulerEnabled: Boolean,
    rulerState: InkRulerState?,
    density: Float,
) {
    // Each selected stroke gets its markers right after it is drawn, so a later stroke can cover
    // an earlier stroke's markers.
    for (stroke in strokes) {
        StrokeRenderer.drawStroke(this, stroke, density)
        val strokeId = stroke.id
        // Strokes with a null id can never show as selected.
        if (strokeId != null && strokeId in selectedStrokeIds) {
            // A translucent dot of 6 logical units radius marks every sample; at density 3 each
            // dot is 18 px in radius.
            stroke.resolvedSamples().forEach { sample ->
                drawCircle(
                    color = Color(0xFF2F80ED).copy(alpha = 0.35f),
                    radius = 6f * density,
                    center = Offset(sample.x * density, sample.y * density),
                )
            }
        }
    }
    // A single point cannot form a line, so the lasso needs at least two points.
    if (lassoPreview.size >= 2) {
        val path = Path().apply {
            moveTo(lassoPreview[0].x * density, lassoPreview[0].y * density)
            lassoPreview.drop(1).forEach { point ->
                lineTo(point.x * density, point.y * density)
            }
            // Two points are drawn as an open segment; from three points the path closes back to
            // the start.
            if (lassoPreview.size >= 3) {
                close()
            }
        }
        // The same path is drawn twice: a 2-unit outline, then a faint fill.
        drawPath(
            path = path,
            color = Color(0xFF2F80ED).copy(alpha = 0.55f),
            style = DrawStroke(
                width = density * 2f,
            ),
        )
        drawPath(
            path = path,
            color = Color(0xFF2F80ED).copy(alpha = 0.12f),
        )
    }
    // Samples passed in by the caller take precedence over the layer's own live preview.
    val liveSamples = previewSamples ?: livePreview
    // A single sample is not drawn, matching the rule that strokes need at least two samples.
    if (liveSamples.size > 1) {
        StrokeRenderer.drawStroke(
            drawScope = this,
            stroke = Stroke(
                points = liveSamples.toOffsets(),
                samples = liveSamples,
                color = currentPenColor.copy(alpha = currentPenOpacity),
                width = currentStrokeWidth,
                style = currentPenStyle,
            ),
            density = density,
        )
    }
    // Drawn last, so the ruler is never hidden by ink.
    if (isRulerEnabled && rulerState != null) {
        drawInkRuler(
            ruler = rulerState,
            density = density,
        )
    }
}

/**
 * Returns true only when the press landed on a handle, after following the pointer until it lifts;
 * the rotate handle is tested first, so it wins where both handles overlap.
 */
internal suspend fun AwaitPointerEventScope.tryHandleRulerGesture(
    down: PointerInputChange,
    density: Float,
    isRulerEnabled: Boolean,
    initialRuler: InkRulerState,
    onRulerChange: (InkRulerState) -> Unit,
): Boolean {
    // A disabled ruler never claims a gesture.
    if (!isRulerEnabled) return false
    // Hit testing is done in logical units, the same units as the ruler state.
    val downPoint = Offset(down.position.x / density, down.position.y / density)
    if (InkRulerGeometry.hitTestRotateHandle(downPoint, initialRuler)) {
        val rotationCenter = initialRuler.center()
        val startAngle = initialRuler.angleDeg
        // Rotation is relative to where the press started, so the ruler does not jump to the
        // finger's angle.
        val startPointerAngle = InkRulerGeometry.angleFromCenterToPoint(rotationCenter, downPoint)
        var ruler = initialRuler
        do {
            val touchedEvent = awaitPointerEvent()
            // Only the pointer that pressed is followed; other fingers are ignored.
            val pressedChange = touchedEvent.changes.firstOrNull { it.id == down.id }
            // Ends when that pointer lifts or no longer appears in the event.
            if (pressedChange == null || !pressedChange.pressed) break
            val currentPoint = Offset(
                pressedChange.position.x / density,
                pressedChange.position.y / density,
            )
            val pointerAngle = InkRulerGeometry.angleFromCenterToPoint(rotationCenter, currentPoint)
            // With the ruler at 30 degrees and a press at 90 degrees from its centre, moving the
            // finger to 120 degrees gives 30 + 120 - 90 = 60 degrees.
            val updatedAngle = pointerAngle + startAngle - startPointerAngle
            // Each update copies the local ruler because initialRuler never reflects changes made
            // during this loop.
            ruler = ruler.copy(angleDeg = updatedAngle)
            onRulerChange(ruler)
            pressedChange.consume()
        } while (true)
        return true
    }
    // Reached only when the rotate handle was not hit.
    if (InkRulerGeometry.hitTestMoveHandle(downPoint, initialRuler)) {
        var ruler = initialRuler
        do {
            val touchedEvent = awaitPointerEvent()
            val pressedChange = touchedEvent.changes.firstOrNull { it.id == down.id }
            if (pressedChange == null || !pressedChange.pressed) break
            // Position minus previous position gives the step since the last event, so steps
            // accumulate into the total move.
            val delta = pressedChange.position - pressedChange.previousPosition
            if (delta != Offset.Zero) {
                // The pixel step is converted to logical units: 8 px at density 2 moves the centre
                // by 4.
                ruler = ruler.copy(
                    centerX = ruler.centerX + delta.x / density,
                    centerY = ruler.centerY + delta.y / density,
                )
                onRulerChange(ruler)
            }
            pressedChange.consume()
        } while (true)
        return true
    }
    // No handle hit: nothing was consumed, so the caller handles the press itself.
    return false
}

/**
 * Ruler-only input for when neither drawing nor erasing; it restarts only when isRulerEnabled
 * changes.
 */
fun Modifier.rulerAdjustInput(
    isRulerEnabled: Boolean,
    rulerState: InkRulerState?,
    onRulerStateChange: ((InkRulerState) -> Unit)?,
): Modifier = pointerInput(isRulerEnabled) {
    // Without an enabled ruler, a state and a change callback, no gesture loop runs and the layer
    // ignores touches.
    if (!isRulerEnabled || rulerState == null || onRulerStateChange == null) return@pointerInput
    // Holds the latest ruler between gestures, so a second drag starts from where the first one
    // left it.
    var currentRulerState: InkRulerState = rulerState

    awaitEachGesture {
        val down = awaitFirstDown()
        val downPoint = Offset(down.position.x / density, down.position.y / density)
        // Same rotate and move logic as tryHandleRulerGesture, but each update is written straight
        // into the state kept across gestures.
        if (InkRulerGeometry.hitTestRotateHandle(downPoint, currentRulerState)) {
            val rotationCenter = currentRulerState.center()
            val startAngle = currentRulerState.angleDeg
            val startPointerAngle = InkRulerGeometry.angleFromCenterToPoint(rotationCenter, downPoint)
            do {
                val event = awaitPointerEvent()
                val pressedChange = event.changes.firstOrNull { it.id == down.id }
                if (pressedChange == null || !pressedChange.pressed) break
                val currentPoint = Offset(
                    pressedChange.position.x / density,
                    pressedChange.position.y / density,
                )
                val pointerAngle = InkRulerGeometry.angleFromCenterToPoint(rotationCenter, currentPoint)
                // The angle is always derived from the values at press time, so rounding does not
                // build up across events.
                currentRulerState = currentRulerState.copy(
                    angleDeg = startAngle + (pointerAngle - startPointerAngle),
                )
                onRulerStateChange(currentRulerState)
                pressedChange.consume()
            } while (true)
        } else if (InkRulerGeometry.hitTestMoveHandle(downPoint, currentRulerState)) {
            // Moves of a ruler are summed step by step, each step being the pointer's movement
            // since the previous event in logical units.
            do {
                val event = awaitPointerEvent()
                val pressedChange = event.changes.firstOrNull { it.id == down.id }
                if (pressedChange == null || !pressedChange.pressed) break
                val delta = pressedChange.position - pressedChange.previousPosition
                if (delta != Offset.Zero) {
                    currentRulerState = currentRulerState.copy(
                        centerX = currentRulerState.centerX + delta.x / density,
                        centerY = currentRulerState.centerY + delta.y / density,
                    )
                    onRulerStateChange(currentRulerState)
                }
                pressedChange.consume()
            } while (true)
        }
    }
}

/**
 * Drives drawing and erasing for one pointer at a time and restarts its gesture loop whenever
 * drawing mode, eraser mode or ruler enablement changes.
 */
fun Modifier.inkPointerInput(
    isDrawingMode: Boolean,
    isEraserMode: Boolean,
    isRulerEnabled: Boolean = false,
    rulerState: InkRulerState? = null,
    onRulerStateChange: ((InkRulerState) -> Unit)? = null,
    onStrokeFinished: (List<StrokeSample>) -> Unit,
    onEraseStart: () -> Unit,
    onEraseSegment: (List<Offset>) -> Unit,
    onEraseEnd: () -> Unit,
    onPreviewUpdate: (List<StrokeSample>) -> Unit,
): Modifier = pointerInput(isDrawingMode, isEraserMode, isRulerEnabled) {
    // Density is read once, and every conversion in this block uses the same value.
    val inputDensity = density
    // Seeded from the parameter when the block starts and then updated from ruler callbacks, so
    // later gestures see the ruler where the last adjustment left it.
    var currentRulerState = rulerState
    awaitEachGesture {
        // Drawing with the ruler on goes through handleInkPointerInput, which lays a stroke that
        // starts near the ruler onto its drawing edge.
        if (isRulerEnabled && isDrawingMode && !isEraserMode) {
            // The ruler is passed by reference and read back afterwards, so any ruler state
            // written during the call carries into the next gesture.
            val ruler = Ref.ObjectRef<InkRulerState?>().apply { element = currentRulerState }
            handleInkPointerInput(ruler, true, onRulerStateChange, inputDensity, false, onEraseStart, onEraseSegment, onEraseEnd, true, onPreviewUpdate, onStrokeFinished)
            currentRulerState = ruler.element
            return@awaitEachGesture
        }
        // Reached when not drawing with the ruler: erasing, drawing without a ruler, or neither.
        val down = awaitFirstDown()
        // The snapshot taken at press time is what the handle hit test uses.
        val downRuler = currentRulerState
        if (
            isRulerEnabled &&
            downRuler != null &&
            onRulerStateChange != null &&
            tryHandleRulerGesture(
                down = down,
                density = inputDensity,
                isRulerEnabled = true,
                initialRuler = downRuler,
                onRulerChange = {
                    currentRulerState = it
                    onRulerStateChange(it)
                },
            )
        ) {
            return@awaitEachGesture
        }
        // Erasing is checked before drawing, so when both modes are set the gesture erases.
        if (isEraserMode) {
            // The press position itself is not recorded; points are collected from the following
            // move events.
            val erasedPoints = mutableListOf<Offset>()
            // Start is reported before any segment, and the finally block below pairs it with an
            // end.
            onEraseStart()
            try {
                do {
                    val event = awaitPointerEvent()
                    val pressedChange = event.changes.firstOrNull { it.id == down.id }
                    // A lift or a lost pointer ends the erase.
                    if (pressedChange == null || !pressedChange.pressed) break
                    val eraseRuler = currentRulerState
                    // Ruler handles are checked on every move, so a pointer sliding onto a handle
                    // mid-erase hands the rest of the press to the ruler, and its lift ends the
                    // gesture.
                    if (
                        isRulerEnabled &&
                        eraseRuler != null &&
                        onRulerStateChange != null &&
                        tryHandleRulerGesture(
                            down = pressedChange,
                            density = inputDensity,
                            isRulerEnabled = true,
                            initialRuler = eraseRuler,
                            onRulerChange = {
                                currentRulerState = it
                                onRulerStateChange(it)
                            },
                        )
                    ) {
                        pressedChange.consume()
                        break
                    }
                    // Each recorded point is converted to logical units, the same units as stroke
                    // points.
                    val logicalPoint = Offset(
                        pressedChange.position.x / inputDensity,
                        pressedChange.position.y / inputDensity,
                    )
                    erasedPoints.add(logicalPoint)
                    // Each call passes a copy of the whole path so far, not only the newest point;
                    // after three moves the callback has seen lists of one, two and three points.
                    onEraseSegment(erasedPoints.toList())
                    pressedChange.consume()
                } while (true)
            } finally {
                // Runs on lift, on ruler handoff and on cancellation, so every start is matched by
                // an end.
                onEraseEnd()
            }
            return@awaitEachGesture
        }
        // Neither mode is active: the press is ignored and nothing is consumed.
        if (!isDrawingMode) return@awaitEachGesture

        // Set only after the stroke is handed over, so the finally block can tell a normal lift
        // from a cancelled gesture.
        var finished = false
        try {
            val samples = mutableListOf<StrokeSample>()
            val startLogical = Offset(
                down.position.x / inputDensity,
                down.position.y / inputDensity,
            )
            // The down point, at the default pressure, is the stroke's first sample, so the saved
            // stroke starts where the preview does and a press-move-lift keeps two points.
            samples.add(
                StrokeSample(
                    x = startLogical.x,
                    y = startLogical.y,
                    pressure = StrokeSample.DEFAULT_PRESSURE,
                )
            )
            // The preview shows from the moment of the press, before any movement.
            onPreviewUpdate(samples.toList())
            do {
                val event = awaitPointerEvent()
                val pressedChange = event.changes.firstOrNull { it.id == down.id }
                // A lift or a lost pointer ends the stroke normally, and the collected samples are
                // then handed over.
                if (pressedChange == null || !pressedChange.pressed) break
                val drawRuler = currentRulerState
                // As in erasing, reaching a ruler handle mid-stroke turns the rest of the press
                // into a ruler adjustment, and its lift ends the stroke.
                if (
                    isRulerEnabled &&
                    drawRuler != null &&
                    onRulerStateChange != null &&
                    tryHandleRulerGesture(
                        down = pressedChange,
                        density = inputDensity,
                        isRulerEnabled = true,
                        initialRuler = drawRuler,
                        onRulerChange = {
                            currentRulerState = it
                            onRulerStateChange(it)
                        },
                    )
                ) {
                    pressedChange.consume()
                    break
                }
                val logicalPoint = Offset(
                    pressedChange.position.x / inputDensity,
                    pressedChange.position.y / inputDensity,
                )
                // Every sample uses the default pressure; no pressure value is read from the
                // pointer.
                samples.add(
                    StrokeSample(
                        x = logicalPoint.x,
                        y = logicalPoint.y,
                        pressure = StrokeSample.DEFAULT_PRESSURE,
                    ),
                )
                onPreviewUpdate(samples.toList())
                pressedChange.consume()
            } while (true)
            // A copy is passed so later changes to the local list cannot reach the saved stroke.
            onStrokeFinished(samples.toList())
            finished = true
        } finally {
            // On cancellation, for example when a key change restarts the block, the unfinished
            // preview is cleared instead of being left on screen.
            if (!finished) {
                onPreviewUpdate(emptyList())
            }
        }
    }
}
