/*
 * Builds the per-image editor: the page with its movable elements and ink strokes, a top bar whose
 * buttons change with drawing mode, and a bottom panel for pens or text style. ImageEditScreen
 * resolves the project and image from the view model's flow. ImageEditContent then keeps all edits
 * in local Compose state: an element list, an InkDocument that owns stroke history, and a stroke
 * snapshot the canvas draws. Every stroke change goes to the InkDocument first and is then
 * republished by refreshStrokes. Edits reach the view model only through the back action, which
 * hands elements, strokes and layer to updateProjectEditData.
 */
package com.jalvidor.livenote

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoFixNormal
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Gesture
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalvidor.livenote.component.ImageWithOverlay
import com.jalvidor.livenote.component.PaperIconButton
import com.jalvidor.livenote.component.StickerPickerDialog
import com.jalvidor.livenote.crop.ImageCropBottomSheet
import com.jalvidor.livenote.crop.applyCropMaskAndSave
import com.jalvidor.livenote.data.LiveNoteModel
import com.jalvidor.livenote.data.LiveNoteViewModel
import com.jalvidor.livenote.data.PhotoItem
import com.jalvidor.livenote.data.TextStyle
import com.jalvidor.livenote.data.calculateStandardContentSize
import com.jalvidor.livenote.editElement.EditableElement
import com.jalvidor.livenote.editElement.ElementType
import com.jalvidor.livenote.editElement.PenStyle
import com.jalvidor.livenote.editElement.Stroke
import com.jalvidor.livenote.editElement.TextStyleAdjustor
import com.jalvidor.livenote.handwriting.EraserMode
import com.jalvidor.livenote.handwriting.InkCommand
import com.jalvidor.livenote.handwriting.InkDocument
import com.jalvidor.livenote.handwriting.InkRulerState
import com.jalvidor.livenote.ui.theme.paperColors
import java.util.UUID
import kotlin.math.min

/**
 * Copies the document's strokes into the snapshot the canvas draws and bumps the revision that
 * undo / redo availability is read under.
 */
fun refreshStrokes(
    inkDocument: InkDocument,
    strokesSnapshot: MutableState<List<Stroke>>,
    inkUiRevision: MutableIntState,
) {
    strokesSnapshot.value = inkDocument.strokes
    // The counter changes on every call. Readers keyed on it, such as the undo and redo flags,
    // therefore recompute even when the new list compares equal to the old one, which the default
    // mutableStateOf policy would treat as no change.
    inkUiRevision.intValue++
}

/**
 * 图片编辑页（路由 edit/{projectId}/{imageIndex}）：imageIndex 是 contentImages 的下标（封面不算页）。
 * 项目或图片尚未载入时只显示背景。
 */
@Composable
fun ImageEditScreen(
    viewModel: LiveNoteViewModel,
    projectId: String,
    imageIndex: Int,
    onBack: () -> Unit,
) {
    val projects by viewModel.projects.collectAsState()
    val project = projects.find { it.id == projectId }
    // getOrNull turns an index past the end, for example 5 on a project with 3 content images,
    // into the background-only screen instead of an exception.
    val photo = project?.contentImages?.getOrNull(imageIndex)
    if (project == null || photo == null) {
        Box(Modifier.fillMaxSize().background(paperColors().background))
        return
    }
    ImageEditContent(viewModel, project, photo, onBack)
}

@Composable
private fun ImageEditContent(
    viewModel: LiveNoteViewModel,
    project: LiveNoteModel,
    photo: PhotoItem,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val palette = paperColors()
    val scope = rememberCoroutineScope()
    // Defines the page's coordinate space. Element positions, the ruler and fitScale below are all
    // expressed in these units.
    val standardSize = calculateStandardContentSize(project.aspectRatio, project.orientation)

    // ── Page content being edited ──
    val editableElements = remember(photo.fileName) { mutableStateOf(photo.editElements) }
    // Seeded once from the saved strokes. From here on the document, not photo.strokes, holds the
    // ink and its undo history.
    val inkDocument = remember(photo.fileName) { InkDocument(photo.strokes) }
    val strokesSnapshot = remember(photo.fileName) { mutableStateOf(inkDocument.strokes) }
    val inkUiRevision = remember(photo.fileName) { mutableIntStateOf(0) }
    val strokeLayer = remember(photo.fileName) { mutableStateOf(photo.strokeLayer) }
    // Keyed on the project, so a style saved as default below outlives recomposition but starts
    // over for another project.
    var defaultTextStyle by remember(project.id) { mutableStateOf(project.defaultTextStyle) }

    // ── Modes ──
    val isDrawingMode = remember { mutableStateOf(false) }
    val selectedElementId = remember { mutableStateOf<String?>(null) }
    val showAddMenu = remember { mutableStateOf(false) }
    val showClearConfirm = remember { mutableStateOf(false) }
    var showStickerPicker by remember { mutableStateOf(false) }
    var cropImageUri by remember { mutableStateOf<Uri?>(null) }

    // ── Pen, eraser, lasso and ruler ──
    val penPresets = remember { BrushSettingsPrefs.loadPenPresets(context).toMutableStateList() }
    val currentPenId = remember { mutableStateOf(BrushSettingsPrefs.loadCurrentPenId(context)) }
    val penSettingsExpanded = remember { mutableStateOf(false) }
    val isEraserMode = remember { mutableStateOf(false) }
    val showEraserOptions = remember { mutableStateOf(false) }
    val eraserMode = remember { mutableStateOf(EraserMode.PATH) }
    // 12f lies inside the 4..40 range of the eraser size slider.
    val eraserRadiusDp = remember { mutableFloatStateOf(12f) }
    val isStrokeSelectMode = remember { mutableStateOf(false) }
    val selectedStrokeIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val isRulerEnabled = remember { mutableStateOf(false) }
    // Keyed on standardSize, so the ruler re-centres whenever the page size changes. A 1000 x 1400
    // page puts it at (500, 700) with no rotation.
    var rulerState by remember(standardSize) {
        mutableStateOf(
            InkRulerState(
                centerX = standardSize.width / 2f,
                centerY = standardSize.height / 2f,
                angleDeg = 0f,
                canvasWidth = standardSize.width,
                canvasHeight = standardSize.height,
            )
        )
    }
    // Null when the stored pen id matches no loaded preset. The canvas then falls back to black,
    // width 4, PenStyle.PEN and full opacity.
    val currentPreset = penPresets.firstOrNull { it.id == currentPenId.value }

    // ── Zoom and pan ──
    val scale = remember { Animatable(1f) }
    val offsetX = remember { Animatable(0f) }
    val offsetY = remember { Animatable(0f) }

    // One action object serves both the top-bar back button and the system back gesture. Both
    // paths hand the same three states to the same onSave and onBack.
    val saveAndBack = SaveAndBackAction(
        onSave = { elements, strokes, layer ->
            viewModel.updateProjectEditData(project.id, photo.fileName, elements, strokes, layer)
        },
        onBack = onBack,
        editableElements = editableElements,
        strokesSnapshot = strokesSnapshot,
        strokeLayer = strokeLayer,
    )
    BackHandler(onBack = saveAndBack)

    // Selecting the new element at once means a new text element opens the text style panel at the
    // bottom.
    fun addElement(element: EditableElement) {
        editableElements.value = editableElements.value + element
        selectedElementId.value = element.id
    }

    // Replaces the element by id and keeps the list order. An id not in the list leaves the list
    // unchanged.
    fun updateElement(updated: EditableElement) {
        editableElements.value = editableElements.value.map { if (it.id == updated.id) updated else it }
    }

    // A picked image goes to the crop sheet through cropImageUri. Cancelling the picker yields
    // null and changes nothing.
    val pickImageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) cropImageUri = uri
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
            .systemBarsPadding(),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // ── Top bar ──
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PaperIconButton(
                    iconRes = R.drawable.chevron_backward,
                    contentDescription = stringResource(R.string.back),
                    onClick = saveAndBack,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // In drawing mode, undo, redo, clear and done replace the add and draw
                    // buttons.
                    if (isDrawingMode.value) {
                        // Keyed on the revision so undo / redo availability follows every stroke change.
                        val inkRevision = inkUiRevision.intValue
                        val canUndo = remember(inkRevision) { inkDocument.canUndo }
                        val canRedo = remember(inkRevision) { inkDocument.canRedo }
                        PaperIconButton(
                            icon = Icons.AutoMirrored.Filled.Undo,
                            contentDescription = stringResource(R.string.editor_undo),
                            enabled = canUndo,
                        ) {
                            // The document changes first. Without the refreshStrokes call that
                            // follows, the canvas and the button states would stay on the old
                            // strokes.
                            inkDocument.undo()
                            refreshStrokes(inkDocument, strokesSnapshot, inkUiRevision)
                        }
                        PaperIconButton(
                            icon = Icons.AutoMirrored.Filled.Redo,
                            contentDescription = stringResource(R.string.editor_redo),
                            enabled = canRedo,
                        ) {
                            inkDocument.redo()
                            refreshStrokes(inkDocument, strokesSnapshot, inkUiRevision)
                        }
                        // Only raises the confirm dialog below.
                        PaperIconButton(
                            icon = Icons.Filled.DeleteSweep,
                            contentDescription = stringResource(R.string.editor_clear),
                        ) { showClearConfirm.value = true }
                        // Leaves drawing mode without saving. The strokes stay in the document and
                        // the snapshot until the back action.
                        PaperIconButton(
                            icon = Icons.Filled.Check,
                            contentDescription = stringResource(R.string.done),
                        ) { isDrawingMode.value = false }
                    } else {
                        Box {
                            PaperIconButton(
                                icon = Icons.Filled.Add,
                                contentDescription = stringResource(R.string.editor_add),
                                onClick = ToggleAddMenuAction(selectedElementId, showAddMenu),
                            )
                            DropdownMenu(
                                expanded = showAddMenu.value,
                                onDismissRequest = { showAddMenu.value = false },
                            ) {
                                // Adds a 200 x 40 text box centred on the page; on a 1000 x 1400
                                // page it sits at (400, 680). With no saved default style,
                                // TextStyle() supplies the font size, colour, alignment and
                                // family.
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.editor_add_text)) },
                                    onClick = {
                                        showAddMenu.value = false
                                        val style = defaultTextStyle ?: TextStyle()
                                        val size = Size(200f, 40f)
                                        addElement(
                                            EditableElement(
                                                id = UUID.randomUUID().toString(),
                                                type = ElementType.TEXT,
                                                content = "",
                                                position = Offset(
                                                    (standardSize.width - size.width) / 2f,
                                                    (standardSize.height - size.height) / 2f,
                                                ),
                                                size = size,
                                                fontSize = style.fontSize,
                                                fontColor = style.fontColor,
                                                textAlign = style.textAlign,
                                                fontFamily = style.fontFamily,
                                            )
                                        )
                                    },
                                )
                                // Only launches the picker. The result arrives in
                                // pickImageLauncher's callback.
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.editor_add_image)) },
                                    onClick = {
                                        showAddMenu.value = false
                                        pickImageLauncher.launch(
                                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                        )
                                    },
                                )
                                // The element itself is added by the sticker dialog's
                                // onStickerSelect further down.
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.editor_add_sticker)) },
                                    onClick = {
                                        showAddMenu.value = false
                                        showStickerPicker = true
                                    },
                                )
                            }
                        }
                        PaperIconButton(
                            icon = Icons.Filled.Edit,
                            contentDescription = stringResource(R.string.editor_draw),
                            onClick = EnterDrawingModeAction(isDrawingMode, selectedElementId),
                        )
                    }
                }
            }

            // ── Page: the image with its elements and strokes, fitted to the space left ──
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clipToBounds()
                    .pointerInput(Unit) {
                        // Pan and zoom detection restarts for each gesture, with the drawing-mode
                        // flag and the animatables it drives.
                        awaitEachGesture {
                            detectPanAndZoom(scale, scope, isDrawingMode, offsetX, offsetY)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Fits the whole page into the space left. With 360 x 600 dp available and a 1000
                // x 1400 page, min(0.36, 0.43) = 0.36, so the width is the limit.
                val fitScale = min(
                    maxWidth.value / standardSize.width,
                    maxHeight.value / standardSize.height,
                )
                // The copy merges the local edits into the photo for display only; the view
                // model's photo is not changed here. Element editing is off while drawing mode is
                // on. Deleting the selected element also clears the selection. Erasing follows a
                // fixed order: beginEraseGesture, then one applyEraserSegment per segment using
                // the current radius and mode, then commitEraseGesture. Each step except the first
                // is followed by a refresh.
                ImageWithOverlay(
                    photoItem = photo.copy(
                        editElements = editableElements.value,
                        strokes = strokesSnapshot.value,
                        strokeLayer = strokeLayer.value,
                    ),
                    projectId = project.id,
                    modifier = Modifier.graphicsLayer {
                        // The fit is multiplied by the user zoom. The translation is applied on
                        // top, in layer pixels.
                        scaleX = fitScale * scale.value
                        scaleY = fitScale * scale.value
                        translationX = offsetX.value
                        translationY = offsetY.value
                    },
                    enableEdit = !isDrawingMode.value,
                    selectedElementId = selectedElementId.value,
                    onElementUpdate = ::updateElement,
                    onElementDelete = { id ->
                        editableElements.value = editableElements.value.filterNot { it.id == id }
                        if (selectedElementId.value == id) selectedElementId.value = null
                    },
                    onElementSelect = { id -> selectedElementId.value = id },
                    aspectRatio = project.aspectRatio,
                    orientation = project.orientation,
                    isDrawingMode = isDrawingMode.value,
                    isEraserMode = isEraserMode.value,
                    isStrokeSelectMode = isStrokeSelectMode.value,
                    selectedStrokeIds = selectedStrokeIds.value,
                    onStrokeSelect = { ids -> selectedStrokeIds.value = ids },
                    onStrokeMove = { ids, delta ->
                        inkDocument.translateStrokes(ids, delta)
                        refreshStrokes(inkDocument, strokesSnapshot, inkUiRevision)
                    },
                    isRulerEnabled = isRulerEnabled.value,
                    rulerState = rulerState,
                    onRulerStateChange = { rulerState = it },
                    currentPenColor = currentPreset?.color ?: Color.Black,
                    currentStrokeWidth = currentPreset?.width ?: 4f,
                    currentPenStyle = currentPreset?.style ?: PenStyle.PEN,
                    currentPenOpacity = currentPreset?.opacity ?: 1f,
                    onStrokeAdd = { stroke ->
                        inkDocument.execute(InkCommand.Add(stroke))
                        refreshStrokes(inkDocument, strokesSnapshot, inkUiRevision)
                    },
                    onEraseStart = { inkDocument.beginEraseGesture() },
                    onEraseSegment = { path ->
                        inkDocument.applyEraserSegment(path, eraserRadiusDp.floatValue, eraserMode.value)
                        refreshStrokes(inkDocument, strokesSnapshot, inkUiRevision)
                    },
                    onEraseEnd = {
                        inkDocument.commitEraseGesture()
                        refreshStrokes(inkDocument, strokesSnapshot, inkUiRevision)
                    },
                )
            }

            // ── Bottom: pen box while drawing, text style for a selected text element ──
            if (isDrawingMode.value) {
                // The pen box: buttons for eraser, lasso and ruler, then the content built by
                // PenBoxWidthContainerContent.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(palette.floatingBar)
                        .padding(top = 8.dp),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The tint follows the eraser flag. The toggle receives the pen settings,
                        // eraser, lasso, ruler and stroke selection states.
                        PaperIconButton(
                            icon = Icons.Filled.AutoFixNormal,
                            contentDescription = stringResource(R.string.editor_eraser),
                            tint = if (isEraserMode.value) palette.accent else null,
                            onClick = ImageEditEraserToggle(
                                penSettingsExpanded,
                                isEraserMode,
                                showEraserOptions,
                                isStrokeSelectMode,
                                isRulerEnabled,
                                selectedStrokeIds,
                            ),
                        )
                        // A single selector serves both lasso and ruler, told which tool by the
                        // strings "lasso" and "ruler".
                        val toolSelect = ImageEditToolSelect(
                            isEraserMode,
                            isStrokeSelectMode,
                            isRulerEnabled,
                            selectedStrokeIds,
                            penSettingsExpanded,
                            showEraserOptions,
                            currentPenId,
                        )
                        PaperIconButton(
                            icon = Icons.Filled.Gesture,
                            contentDescription = stringResource(R.string.editor_lasso),
                            tint = if (isStrokeSelectMode.value) palette.accent else null,
                        ) { toolSelect("lasso") }
                        PaperIconButton(
                            icon = Icons.Filled.Straighten,
                            contentDescription = stringResource(R.string.editor_ruler),
                            tint = if (isRulerEnabled.value) palette.accent else null,
                        ) { toolSelect("ruler") }
                    }
                    // Builds a ColumnScope content function and invokes it at once with this
                    // Column as receiver.
                    PenBoxWidthContainerContent(
                        currentPreset,
                        penPresets,
                        showEraserOptions,
                        isEraserMode,
                        eraserMode,
                        eraserRadiusDp,
                        penSettingsExpanded,
                        isStrokeSelectMode,
                        context,
                        currentPenId,
                        isRulerEnabled,
                        selectedStrokeIds,
                    )(this)
                }
            } else {
                // Only a selected TEXT element gets the style panel. A selected image or sticker
                // shows nothing here.
                val selectedText = editableElements.value.firstOrNull {
                    it.id == selectedElementId.value && it.type == ElementType.TEXT
                }
                if (selectedText != null) {
                    // Saving a style as default updates the local style used for new text boxes
                    // and also persists it through updateDefaultTextStyle.
                    TextStyleAdjustor(
                        element = selectedText,
                        onUpdate = ::updateElement,
                        modifier = Modifier
                            .background(palette.floatingBar)
                            .padding(vertical = 8.dp),
                        defaultTextStyle = defaultTextStyle,
                        onSaveAsDefault = { style ->
                            defaultTextStyle = style
                            viewModel.updateDefaultTextStyle(project.id, style)
                        },
                    )
                }
            }
        }

        if (showClearConfirm.value) {
            AlertDialog(
                onDismissRequest = DismissClearConfirmAction(showClearConfirm),
                confirmButton = { ClearStrokesButton(inkDocument, strokesSnapshot, inkUiRevision, showClearConfirm)() },
                dismissButton = { CancelClearConfirmButton(showClearConfirm)() },
                title = { Text(stringResource(R.string.editor_clear_confirm)) },
            )
        }

        if (showStickerPicker) {
            StickerPickerDialog(
                onDismiss = { showStickerPicker = false },
                onStickerSelect = { drawableName ->
                    addElement(
                        EditableElement(
                            id = UUID.randomUUID().toString(),
                            type = ElementType.IMAGE,
                            content = "res://$drawableName",
                            position = Offset((standardSize.width - 120f) / 2f, (standardSize.height - 120f) / 2f),
                            size = Size(120f, 120f),
                            aspectRatio = 1f,
                        )
                    )
                },
            )
        }

        // The crop sheet is shown while a picked Uri is set, and dismissing it clears that Uri. If
        // saving returns null or the saved Uri has no last path segment, no element is added.
        cropImageUri?.let { uri ->
            ImageCropBottomSheet(
                imageUri = uri,
                onDismiss = { cropImageUri = null },
                onCropComplete = { maskPath ->
                    val saved = applyCropMaskAndSave(context, uri, maskPath, project.id)
                    val fileName = saved?.first?.lastPathSegment
                    if (saved != null && fileName != null) {
                        val ratio = saved.second
                        // Width is fixed at 200, and height follows the ratio taken as width over
                        // height: a ratio of 1.6 gives 125.
                        val width = 200f
                        val height = width / ratio
                        // Centred on the page like the other elements and selected by addElement.
                        // The mask's cropType is kept as the element's cropShape.
                        addElement(
                            EditableElement(
                                id = UUID.randomUUID().toString(),
                                type = ElementType.IMAGE,
                                // Relative to the project directory, where the cropped file was written.
                                content = fileName,
                                position = Offset((standardSize.width - width) / 2f, (standardSize.height - height) / 2f),
                                size = Size(width, height),
                                aspectRatio = ratio,
                                cropShape = maskPath.cropType,
                            )
                        )
                    }
                },
            )
        }
    }
}
