/*
 * Renders a note photo as a fixed-size stack of layers: the image file from the project directory,
 * an optional layer of editable elements, and a handwriting stroke layer. The stroke layer sits
 * below or above the elements, depending on the photo's stroke-layer setting. The content size
 * comes from the aspect ratio and orientation in dp and is converted once to pixels. Those pixel
 * values set the image decode size, size the stroke layer and drive a measure policy that pins the
 * content to exactly that size. Strokes go through a file-backed viewer overlay only when a static
 * cache is requested and the page is just being viewed; otherwise an interactive ink layer gets
 * every pen, eraser, selection and ruler callback.
 */
package com.jalvidor.livenote.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.jalvidor.livenote.data.Orientation
import com.jalvidor.livenote.data.PhotoItem
import com.jalvidor.livenote.data.StrokeLayer
import com.jalvidor.livenote.data.calculateStandardContentSize
import com.jalvidor.livenote.data.projectDir
import com.jalvidor.livenote.editElement.EditableElement
import com.jalvidor.livenote.editElement.EditableOverlay
import com.jalvidor.livenote.editElement.PenStyle
import com.jalvidor.livenote.editElement.Stroke
import com.jalvidor.livenote.handwriting.InkRulerState
import com.jalvidor.livenote.handwriting.InkStrokeLayer
import com.jalvidor.livenote.handwriting.StrokeOverlayStore
import com.jalvidor.livenote.handwriting.ViewerStrokeOverlay
import java.io.File
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Only aspectRatio and orientation decide the content size. The other parameters are passed on to
 * the image, the element overlay or the stroke layers.
 */
@Composable
fun ImageWithOverlay(
    photoItem: PhotoItem,
    projectId: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    enableEdit: Boolean = false,
    selectedElementId: String? = null,
    onElementUpdate: ((EditableElement) -> Unit)? = null,
    onElementDelete: ((String) -> Unit)? = null,
    onElementSelect: ((String) -> Unit)? = null,
    onEditingChange: ((Boolean) -> Unit)? = null,
    contentDescription: String? = null,
    aspectRatio: Float = 2f / 3f,
    orientation: Orientation = Orientation.VERTICAL,
    isDrawingMode: Boolean = false,
    isEraserMode: Boolean = false,
    isStrokeSelectMode: Boolean = false,
    selectedStrokeIds: Set<String> = emptySet(),
    onStrokeSelect: ((Set<String>) -> Unit)? = null,
    onStrokeDragStart: ((Set<String>) -> Unit)? = null,
    onStrokeMove: ((Set<String>, Offset) -> Unit)? = null,
    onStrokeMoveEnd: (() -> Unit)? = null,
    isRulerEnabled: Boolean = false,
    rulerState: InkRulerState? = null,
    onRulerStateChange: ((InkRulerState) -> Unit)? = null,
    currentPenColor: Color = Color.Black,
    currentStrokeWidth: Float = 4f,
    currentPenStyle: PenStyle = PenStyle.PEN,
    currentPenOpacity: Float = 1f,
    onStrokeAdd: ((Stroke) -> Unit)? = null,
    onEraseStart: (() -> Unit)? = null,
    onEraseSegment: ((List<Offset>) -> Unit)? = null,
    onEraseEnd: (() -> Unit)? = null,
    staticStrokeCache: Boolean = false,
    strokeCacheMaxEdgePx: Int? = null,
    strokeCachePreview: Boolean = false
) {
    val context = LocalContext.current
    // Density here is the raw pixels-per-dp factor, so multiplying a dp value by it gives pixels.
    val density = LocalDensity.current.density
    val projectDir = projectDir(context, projectId)
    // The image is resolved by joining the project directory with the photo's own file name.
    val imageFile = File(projectDir, photoItem.fileName)

    // 根据笔记方向计算标准内容尺寸
    val standardSize = calculateStandardContentSize(
        aspectRatio = aspectRatio,
        orientation = orientation
    )

    // 计算标准尺寸对应的 px 像素值（用于固定内容区域）
    val standardWidthPx = (standardSize.width * density).roundToInt().coerceAtLeast(1)
    // Each dp size is scaled and rounded, e.g. 300 dp at density 2.75 gives 825 px. The lower
    // bound of 1 keeps a very small or zero size from yielding a zero-pixel layout or decode size.
    val standardHeightPx = (standardSize.height * density).roundToInt().coerceAtLeast(1)

    // The cached overlay is chosen only when a static cache is requested, neither element editing
    // nor drawing is active, and the photo already has at least one stroke.
    val useViewerStrokeOverlay =
        staticStrokeCache && !enableEdit && !isDrawingMode && photoItem.strokes.isNotEmpty()
    // The overlay file is looked up only on the viewer path and is null otherwise. That null is
    // checked again inside the layer lambda.
    val strokeOverlayFile = if (useViewerStrokeOverlay) {
        StrokeOverlayStore.overlayFile(projectDir, photoItem.fileName)
    } else {
        null
    }

    // Both placements emit the strokes through this single lambda, so the long argument lists are
    // written once.
    val drawStrokeLayer: @Composable (Modifier) -> Unit = { layerModifier ->
        if (useViewerStrokeOverlay && strokeOverlayFile != null) {
            // The viewer overlay gets the same pixel size as the content box, plus density, so its
            // output matches the area the image fills.
            ViewerStrokeOverlay(
                strokes = photoItem.strokes,
                overlayFile = strokeOverlayFile,
                layoutWidthPx = standardWidthPx,
                layoutHeightPx = standardHeightPx,
                density = density,
                maxEdgePx = strokeCacheMaxEdgePx,
                preview = strokeCachePreview,
                modifier = layerModifier
            )
        } else {
            // The interactive layer receives the cache flags as well, so caching options still
            // reach it when the viewer overlay is not used.
            InkStrokeLayer(
                strokes = photoItem.strokes,
                modifier = layerModifier,
                isDrawingMode = isDrawingMode,
                isEraserMode = isEraserMode,
                isStrokeSelectMode = isStrokeSelectMode,
                selectedStrokeIds = selectedStrokeIds,
                currentPenColor = currentPenColor,
                currentStrokeWidth = currentStrokeWidth,
                currentPenStyle = currentPenStyle,
                currentPenOpacity = currentPenOpacity,
                onStrokeAdd = onStrokeAdd,
                onEraseStart = onEraseStart,
                onEraseSegment = onEraseSegment,
                onEraseEnd = onEraseEnd,
                onStrokeSelect = onStrokeSelect,
                onStrokeDragStart = onStrokeDragStart,
                onStrokeMove = onStrokeMove,
                onStrokeMoveEnd = onStrokeMoveEnd,
                isRulerEnabled = isRulerEnabled,
                rulerState = rulerState,
                onRulerStateChange = onRulerStateChange,
                staticStrokeCache = staticStrokeCache,
                strokeCacheMaxEdgePx = strokeCacheMaxEdgePx,
                strokeCachePreview = strokeCachePreview
            )
        }
    }

    // BelowContent puts strokes between the image and the editable elements; any other value puts
    // them on top of the elements.
    val strokeBelow = photoItem.strokeLayer == StrokeLayer.BelowContent

    // 使用自定义布局：固定子元素尺寸，防止被外部修饰符覆盖
    Layout(
        content = {
            // 所有子元素在同一个容器内，尺寸固定
            Box(
                modifier = Modifier.size(
                    standardSize.width.dp,
                    standardSize.height.dp
                )
            ) {
                // 底层：背景图片（用 Coil 的 size 指定解码 px）
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(imageFile)
                        .size(standardWidthPx, standardHeightPx)
                        .build(),
                    contentDescription = contentDescription ?: "图片",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = contentScale
                )

                // This check and the opposite one after the element overlay are mutually
                // exclusive, so the stroke layer is composed exactly once.
                if (strokeBelow) {
                    drawStrokeLayer(Modifier.fillMaxSize())
                }

                // 中层：可编辑元素覆盖层
                if (photoItem.editElements.isNotEmpty() || enableEdit) {
                    // The overlay is also shown with an empty element list when editing is
                    // enabled. Missing callbacks become no-op lambdas because the overlay takes
                    // non-null functions.
                    EditableOverlay(
                        elements = photoItem.editElements,
                        selectedElementId = selectedElementId,
                        onElementUpdate = onElementUpdate ?: {},
                        onElementDelete = onElementDelete ?: {},
                        onElementSelect = onElementSelect ?: {},
                        onEditingChange = onEditingChange ?: {},
                        modifier = Modifier.fillMaxSize(),
                        enableEdit = enableEdit,
                        projectId = projectId
                    )
                }

                // Placing strokes above the elements makes them draw over the editable elements.
                if (!strokeBelow) {
                    drawStrokeLayer(Modifier.fillMaxSize())
                }
            }
        },
        modifier = modifier,
        measurePolicy = remember(standardWidthPx, standardHeightPx) {
            // Incoming constraints are ignored. The single Box child is measured at exactly the
            // standard pixel size, so an outer modifier cannot stretch or shrink the content. The
            // policy is re-created only when either pixel size changes.
            MeasurePolicy { measurables, _ ->
                val placeable = measurables[0].measure(
                    Constraints(
                        minWidth = standardWidthPx,
                        maxWidth = standardWidthPx,
                        minHeight = standardHeightPx,
                        maxHeight = standardHeightPx
                    )
                )
                // The layout reports the same size as its child and places the child at the
                // origin, so the two stay the same size with no offset.
                layout(standardWidthPx, standardHeightPx) {
                    placeable.place(0, 0)
                }
            }
        }
    )
}
