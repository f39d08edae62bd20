/*
 * Lets the user pick a crop shape over arbitrary content and confirm it as a MaskPath.
 * CropMaskView holds the committed state: crop type, view size in pixels, shape size, shape centre
 * and traced points. It resets the shape to a centred default whenever the type or view size
 * changes. Below the toolbar, content is drawn first, with either ShapeCropOverlay or
 * DrawCropOverlay on top; each overlay keeps local copies while a finger is down and reports to
 * the parent only when the gesture ends. Confirming packs whatever the parent holds at that moment
 * into the MaskPath.
 */
package com.jalvidor.livenote.crop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import com.jalvidor.livenote.R
import kotlin.math.roundToInt

private val AccentColor = Color(0xFF2F80ED)
/**
 * This is both the drawn size of each resize handle and, converted to pixels, the amount used to
 * centre the handle on its edge point.
 */
private val HandleSize = 16.dp

/**
 * 裁剪遮罩视图：上方一行选择裁剪形状并确认，下方在 [content] 上叠加可拖动、可缩放的形状框，
 * 手绘（DRAW）时改为按手指轨迹圈选。确认时交出的 [MaskPath] 以本视图的像素为坐标。
 */
@Composable
fun CropMaskView(
    content: @Composable () -> Unit,
    onConfirm: (MaskPath) -> Unit,
    initialCropType: CropType = CropType.RECTANGLE,
) {
    var cropType by remember { mutableStateOf(initialCropType) }
    // Both sizes are in pixels. The view size stays zero until the first layout reports it.
    val viewSize = remember { mutableStateOf(Size.Zero) }
    val shapeSize = remember { mutableStateOf(Size.Zero) }
    // This is the centre of the shape, not its corner; the overlays subtract half the size to find
    // the top-left.
    val position = remember { mutableStateOf(Offset.Zero) }
    var points by remember { mutableStateOf(emptyList<Offset>()) }
    // This is remembered once around the same state objects, so every later call writes the
    // current states.
    val updateShape = remember { ShapeSizeAndPositionUpdate(shapeSize, viewSize, position) }

    // A new crop type, or the first real view size, starts again from a centred shape.
    LaunchedEffect(cropType, viewSize.value) {
        val view = viewSize.value
        // Before the first layout the size is zero. Skipping then also keeps defaultShapeSize from
        // dividing by a zero height. The effect runs again once onSizeChanged stores a real size.
        if (view.width <= 0f || view.height <= 0f) return@LaunchedEffect
        updateShape(defaultShapeSize(cropType, view), Offset(view.width / 2f, view.height / 2f))
        // Points are cleared on every reset, so a trace made under one type or view size is never
        // confirmed under another.
        points = emptyList()
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CropTypeList(
                items = CropType.allShapes,
                selectedCropType = cropType,
                onCropTypeSelected = { cropType = it },
                modifier = Modifier.weight(1f),
            )
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = stringResource(R.string.done),
                tint = AccentColor,
                modifier = Modifier
                    .size(24.dp)
                    .clickable {
                        // Every field is sent whatever the type. Shape size and centre are the
                        // parent's copies, which the overlays update on drag end. Points stays
                        // empty until a DRAW trace has been handed up since the last reset.
                        onConfirm(
                            MaskPath(
                                cropType = cropType,
                                points = points,
                                shapeSize = shapeSize.value,
                                position = position.value,
                                viewSize = viewSize.value,
                            )
                        )
                    },
            )
        }
        // Weight 1f gives the crop area all the height below the 30dp toolbar. onSizeChanged
        // writes the pixel size, which re-runs the reset effect, so a resize recentres the shape
        // and drops any trace.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clipToBounds()
                .onSizeChanged { viewSize.value = it.toSize() },
        ) {
            content()
            // Switching away from DRAW removes DrawCropOverlay and its local trace, so returning
            // to DRAW starts with an empty trace.
            if (cropType == CropType.DRAW) {
                DrawCropOverlay(onPointsChange = { points = it })
            } else {
                ShapeCropOverlay(
                    viewSize = viewSize.value,
                    cropType = cropType,
                    shapeSize = shapeSize.value,
                    position = position.value,
                    onSizeChange = { shapeSize.value = it },
                    onPositionChange = { position.value = it },
                )
            }
        }
    }
}

/**
 * 形状框：拖动框体移动，右侧手柄改宽（定比例形状同时改高），自由形状另有底部手柄改高。
 * 拖动中只改本地状态，松手时才交给父级。
 */
@Composable
private fun ShapeCropOverlay(
    viewSize: Size,
    cropType: CropType,
    shapeSize: Size,
    position: Offset,
    onSizeChange: (Size) -> Unit,
    onPositionChange: (Offset) -> Unit,
) {
    val density = LocalDensity.current
    // These are seeded from the parent values on first composition; drags change only these until
    // the gesture ends.
    val localSize = remember { mutableStateOf(shapeSize) }
    val localPosition = remember { mutableStateOf(position) }
    // The parent's values replace the local ones whenever they change, e.g. for a new crop type.
    LaunchedEffect(shapeSize, position) {
        localSize.value = shapeSize
        localPosition.value = position
    }
    val size = localSize.value
    // For centre (500, 400) and size 200 × 100, this gives a top-left of (400, 350).
    val topLeft = Offset(localPosition.value.x - size.width / 2f, localPosition.value.y - size.height / 2f)
    val shape = cropShapeOf(cropType)
    val handlePx = with(density) { HandleSize.toPx() }

    // The canvas spans the whole area but draws only the outline sized to the shape, moved to
    // topLeft: a 25% black fill with a 2dp white border.
    Canvas(modifier = Modifier.fillMaxSize()) {
        val outline = shape.createOutline(size, layoutDirection, this)
        translate(topLeft.x, topLeft.y) {
            drawOutline(outline, color = Color.Black.copy(alpha = 0.25f))
            drawOutline(outline, color = Color.White, style = Stroke(width = 2.dp.toPx()))
        }
    }
    // This invisible box matches the shape's bounding rectangle, so a move can only start inside
    // it. Its keys restart the detector when the view size or shape size changes, so
    // ClampShapePosition always works with current values.
    Box(
        modifier = Modifier
            .offset { IntOffset(topLeft.x.roundToInt(), topLeft.y.roundToInt()) }
            .size(with(density) { size.width.toDp() }, with(density) { size.height.toDp() })
            .pointerInput(viewSize, size) {
                detectDragGestures(
                    onDragEnd = NotifyPositionChange(onPositionChange, localPosition),
                    onDrag = ClampShapePosition(viewSize, size, localPosition),
                )
            },
    )
    // The right handle sits at the middle of the right edge, which is (600, 400) in the example
    // above. Its key includes cropType because ResizeShape is built with it.
    ResizeHandleBox(
        center = Offset(topLeft.x + size.width, localPosition.value.y),
        handlePx = handlePx,
        localSize = localSize,
        pointerKey = Pair(viewSize, cropType),
        onDrag = ResizeShape(viewSize, cropType, localSize, localPosition),
        onDragEnd = NotifyRightHandleDragEnd(onSizeChange, onPositionChange, localSize, localPosition),
    )
    // Only shapes without a fixed ratio get a bottom handle, placed at the middle of the bottom
    // edge: (500, 450) in the example.
    if (cropType.fixedAspectRatio == null) {
        ResizeHandleBox(
            center = Offset(localPosition.value.x, topLeft.y + size.height),
            handlePx = handlePx,
            localSize = localSize,
            pointerKey = viewSize,
            onDrag = ShapeCropOverlayDrag(viewSize, localSize, localPosition),
            onDragEnd = NotifyBottomHandleDragEnd(onSizeChange, onPositionChange, localSize, localPosition),
        )
    }
}

@Composable
private fun ResizeHandleBox(
    center: Offset,
    handlePx: Float,
    localSize: MutableState<Size>,
    pointerKey: Any,
    onDrag: (androidx.compose.ui.input.pointer.PointerInputChange, Offset) -> Unit,
    onDragEnd: () -> Unit,
) {
    // Subtracting half of handlePx centres the 16dp circle on the given edge point.
    Box(
        modifier = Modifier
            .offset { IntOffset((center.x - handlePx / 2f).roundToInt(), (center.y - handlePx / 2f).roundToInt()) }
            .size(HandleSize)
            .background(AccentColor, CircleShape)
            .border(2.dp, Color.White, CircleShape)
            .pointerInput(pointerKey, localSize) {
                // localSize is the state object, not its value, so a resize does not restart the
                // detector; the handlers see new sizes through that state.
                detectDragGestures(onDragEnd = onDragEnd, onDrag = onDrag)
            },
    )
}

/** 手绘圈选：按下后重新记录轨迹，松手（或取消）时把整条轨迹交给父级。 */
@Composable
private fun DrawCropOverlay(onPointsChange: (List<Offset>) -> Unit) {
    val localPoints = remember { mutableStateOf(emptyList<Offset>()) }
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // The detector is keyed on Unit, so it and the handlers it was given last for the
                // overlay's whole lifetime.
                detectDragGestures(
                    onDragStart = ResetLocalPoints(localPoints),
                    onDragEnd = PointsChangeNotifier(onPointsChange, localPoints),
                    onDragCancel = DragCancelPointsNotifier(onPointsChange, localPoints),
                    onDrag = AppendLocalPoint(localPoints),
                )
            },
    ) {
        val path = localPoints.value
        // A single point makes no outline, so nothing is drawn until the trace has at least two
        // points.
        if (path.size > 1) {
            val outline = CustomDrawShape(path).createOutline(size, layoutDirection, this)
            drawOutline(outline, color = Color.Black.copy(alpha = 0.25f))
            drawOutline(outline, color = Color.White, style = Stroke(width = 2.dp.toPx()))
        }
    }
}

@Suppress("UNCHECKED_CAST")
@Composable
private fun CropTypeList(
    items: List<CropType>,
    selectedCropType: CropType,
    onCropTypeSelected: (CropType) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Item keys come from each type's id. LazyRow needs keys to be unique, so two types sharing an
    // id would fail.
    LazyRow(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // CropTypeItemContent is the compiled form of the item body, so it is handed on as the
        // composable item lambda it was built from.
        items(
            count = items.size,
            key = ItemKeyByIndex({ it.id }, items),
            contentType = ItemContentTypeByIndex(NoItemContentType(), items),
            itemContent = CropTypeItemContent(items, selectedCropType, onCropTypeSelected)
                as @Composable LazyItemScope.(Int) -> Unit,
        )
    }
}

/**
 * 裁剪形状按钮。由 [CropTypeItemContent] 以编译后的调用形式（带 composer 与变更标志）调用。
 */
@Suppress("UNCHECKED_CAST")
internal fun CropTypeButton(
    cropType: CropType,
    selected: Boolean,
    onClick: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    // The composable lambda is cast to a function of a Composer and a change mask, then invoked
    // with the ones passed in. The composer given must therefore be the one currently composing.
    val button: @Composable () -> Unit = { CropTypeButtonContent(cropType, selected, onClick) }
    (button as (Composer, Int) -> Unit).invoke(composer, changed)
}

@Composable
private fun CropTypeButtonContent(cropType: CropType, selected: Boolean, onClick: () -> Unit) {
    // A selected button gets the accent tint and a 15% accent background; the others are dark grey
    // on a transparent background.
    val tint = if (selected) AccentColor else Color.DarkGray
    // Free shapes are previewed wider than tall.
    val ratio = cropType.fixedAspectRatio ?: 1.5f
    Box(
        modifier = Modifier
            .padding(horizontal = 3.dp)
            .size(26.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (selected) AccentColor.copy(alpha = 0.15f) else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // DRAW has no outline to preview, so it shows a pen icon instead.
        if (cropType == CropType.DRAW) {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = null,
                tint = tint,
                modifier = Modifier.size(16.dp),
            )
        } else {
            // The preview keeps 18dp on its longer side: a ratio of 1.5 (free shapes) gives 18 ×
            // 12dp, and a ratio of 0.5 gives 9 × 18dp.
            Box(
                modifier = Modifier
                    .size(
                        width = if (ratio >= 1f) 18.dp else 18.dp * ratio,
                        height = if (ratio >= 1f) 18.dp / ratio else 18.dp,
                    )
                    .background(tint, cropShapeOf(cropType)),
            )
        }
    }
}

/** 与保存时 createShapePath 的形状一致。 */
private fun cropShapeOf(cropType: CropType): Shape = when (cropType) {
    CropType.CIRCLE -> CircleShape
    // This is an oval filling the given bounds, so the ellipse follows the shape's width-to-height
    // proportion.
    CropType.ELLIPSE -> GenericShape { size, _ -> addOval(Rect(Offset.Zero, size)) }
    CropType.ROUND_SQUARE -> RoundSquareShape()
    CropType.STAR -> StarShape()
    CropType.HEART -> HeartShape()
    CropType.HEXAGON -> RegularPolygonShape(6)
    CropType.DIAMOND -> DiamondShape()
    CropType.HEXAGONAL_STAR -> StarShape(6, 0.5f)
    CropType.QUADRANGULAR -> StarShape(4, 0.28f)
    // DRAW shares the rectangle branch only so that every type is covered. The code here never
    // asks for its shape, since DRAW gets its own overlay and an icon button.
    CropType.RECTANGLE, CropType.SQUARE, CropType.QUAD_SQUARE, CropType.DRAW -> RectangleShape
}

/**
 * 初始形状尺寸：不超过视图的 80%；定比例形状按其比例，自由形状按视图比例。
 */
private fun defaultShapeSize(cropType: CropType, viewSize: Size): Size {
    // The ratio is width over height, and the 80% cap is checked on both axes. For a 1000 × 500
    // view, a fixed ratio of 1 gives min(800, 400) = 400, so 400 × 400. A free shape there has
    // ratio 2 and gives 800 × 400.
    val ratio = cropType.fixedAspectRatio ?: (viewSize.width / viewSize.height)
    val width = minOf(viewSize.width * 0.8f, viewSize.height * 0.8f * ratio)
    return Size(width, width / ratio)
}

/**
 * 把形状中心限制在视图内，使整个形状留在视图中（与 [ClampShapePosition] 的计算相同）。
 */
internal fun ensureValidPosition(newPosition: Offset, size: Size, viewSize: Size): Offset =
    Offset(
        newPosition.x.coerceAtLeast(size.width / 2f).coerceAtMost(viewSize.width - size.width / 2f),
        newPosition.y.coerceAtLeast(size.height / 2f).coerceAtMost(viewSize.height - size.height / 2f),
    )
