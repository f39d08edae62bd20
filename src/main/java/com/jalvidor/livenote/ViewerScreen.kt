/*
 * Shows a photo notebook as a flipping book or as an editable grid, and supplies the page-size,
 * shadow and easing helpers that view uses. ViewerScreen reads the project list and flip mode from
 * LiveNoteViewModel and sizes pages with calculateOptimalPageSize. It drives FlipView with its own
 * spread index plus an optional external progress, fed either by a one-off intro animation or by
 * an auto-flip coroutine. While the book is shown, a LaunchedEffect prefetches handwriting strokes
 * and overlays for nearby spreads. Grid and delete-selection mode swap the book for ViewerPageGrid
 * and send deletes, reorders and opens to the view model.
 */
package com.jalvidor.livenote

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.jalvidor.livenote.component.AutoFlipDialog
import com.jalvidor.livenote.component.CoverView
import com.jalvidor.livenote.component.FlipPremiumCenterOverlay
import com.jalvidor.livenote.component.FlipView
import com.jalvidor.livenote.component.HardCoverThemes
import com.jalvidor.livenote.component.PageFlipModeDialog
import com.jalvidor.livenote.component.PaperIconButton
import com.jalvidor.livenote.component.PaperTextButton
import com.jalvidor.livenote.component.SpineLandscapeHintStrip
import com.jalvidor.livenote.component.pageFlipModeLabel
import com.jalvidor.livenote.component.premiumPaywallOverlayAlpha
import com.jalvidor.livenote.component.rememberMultiImagePickerLauncher
import com.jalvidor.livenote.component.spineStackSpacingForPage
import com.jalvidor.livenote.data.LiveNoteModel
import com.jalvidor.livenote.data.LiveNoteViewModel
import com.jalvidor.livenote.data.Orientation
import com.jalvidor.livenote.data.PageFlipMode
import com.jalvidor.livenote.data.PageFlipStyle
import com.jalvidor.livenote.data.calculateStandardContentSize
import com.jalvidor.livenote.data.projectDir
import com.jalvidor.livenote.data.projectFileUri
import com.jalvidor.livenote.handwriting.StrokeOverlayStore
import com.jalvidor.livenote.handwriting.StrokePrefetchHelper
import com.jalvidor.livenote.premium.PremiumViewModel
import com.jalvidor.livenote.ui.theme.PaperShapes
import com.jalvidor.livenote.ui.theme.paperColors
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reference page of 180 by 270 units; pageAspectRatio below divides these to 0.6667, the same
 * width-to-height ratio as the default scaleFactor of calculateOptimalPageSize.
 */
private val originalPageSize = Size(180f, 270f)
 // 2:3 aspect ratio

private val pageAspectRatio = originalPageSize.width / originalPageSize.height

/**
 * 通用的页面尺寸计算函数
 * @param scaleFactor 页面宽高比
 * @param flipMode 当前翻页模式（不同翻页风格可使用不同的尺寸规则）
 */
@Composable
fun calculateOptimalPageSize(
    scaleFactor: Float = 0.66666666666f,
    flipMode: PageFlipMode = PageFlipMode.Standard
): Size {
    // Reads the current configuration, so callers recompose and get a new size when the screen
    // rotates or resizes.
    val configuration = LocalConfiguration.current
    val orientation = configuration.orientation

    val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE

    val screenWidthDpPx = configuration.screenWidthDp
    val screenHeightDpPx = configuration.screenHeightDp
    val screenWidthDp = screenWidthDpPx.dp
    val screenHeightDp = screenHeightDpPx.dp

    // 检测设备类型
    val isTablet = minOf(screenWidthDpPx, screenHeightDpPx) >= 600

    // 左右脊线模式使用不同的可用空间比例
    val isPaperSpine = flipMode.style == PageFlipStyle.PaperSpine

    // 每页可用宽度：屏幕宽度的一半
    val availableWidth = (screenWidthDp - 0.dp * 2) / 2

    // 根据设备类型、横竖屏和翻页模式调整可用高度比例
    val heightRatio = when {
        // Cases are checked top-down, so each more specific combination must stay above the
        // broader one; spine styles get a smaller share of height than the plain style on the same
        // device and orientation. Example: a portrait phone in a spine mode matches no landscape
        // or tablet case and takes 0.60.
        isLandscape && isTablet && isPaperSpine -> 0.72f  // 横屏平板：左右脊线
        isLandscape && isTablet -> 0.75f  // 横屏平板
        isLandscape -> 0.82f  // 横屏手机
        isTablet && isPaperSpine -> 0.52f  // 竖屏平板：左右脊线
        isTablet -> 0.56f  // 竖屏平板
        isPaperSpine -> 0.60f  // 竖屏手机：左右脊线
        else -> 0.65f  // 竖屏手机
    }
    // Height one page may use; e.g. an 800 dp tall portrait phone in Standard mode gets 800 × 0.65
    // = 520 dp.
    val availableHeight = (screenHeightDp - 0.dp * 2) * heightRatio

    // Calculate based on scaling factor
    val finalWidth =  availableWidth / scaleFactor
    // Two candidates: finalWidth is the height a page would need if it filled availableWidth, and
    // finalHeight is the width it would need if it filled availableHeight.
    val finalHeight = availableHeight * scaleFactor

    // The width-bound size is chosen when a full-width page still fits vertically. Example,
    // portrait phone 400×800 dp, scaleFactor 0.6667, Standard: width 200, height 520, 200 / 0.6667
    // = 300 ≤ 520, giving 200×300. Landscape tablet 1280×800: width 640, height 600, 960 > 600, so
    // the height-bound branch gives 400×600. The Size holds plain dp numbers, which callers turn
    // back into Dp with .dp.
    val baseSize = if (finalWidth <= availableHeight) {
        Size(availableWidth.value, finalWidth.value)
    } else {
        Size(finalHeight.value, availableHeight.value)
    }

    // 平板设备：限制最大尺寸
    if (isTablet) {
        // Caps page width on tablets at 400 dp in spine styles and 420 dp otherwise; the 400-wide
        // tablet example above passes through unchanged.
        val widthDp = baseSize.width  // dp 数值
        val maxWidth = if (isPaperSpine) 400f else 420f
        return if (widthDp <= maxWidth) {
            baseSize
        } else {
            // 按宽高比等比例缩小
            val newWidth = maxWidth
            // Height is rebuilt from the capped width through scaleFactor, e.g. a 420 cap with
            // 0.6667 gives 630, so the ratio is kept.
            val newHeight = maxWidth / scaleFactor
            Size(newWidth, newHeight)
        }
    }

    // Phones take the fitted size with no cap.
    return baseSize
}

/**
 * Full-screen viewer for one project. initialPage is a spread index that is clamped into range,
 * onEditImage receives an image URI with its content index, and onPageChanged is called with every
 * new spread index, including the first one.
 */
@Composable
fun ViewerScreen(
    viewModel: LiveNoteViewModel,
    liveNoteModel: LiveNoteModel,
    initialPage: Int = 0,
    onBack: () -> Unit,
    onEditImage: (Uri, Int) -> Unit = { _, _ -> },
    onPageChanged: (Int) -> Unit = {},
) {
    val context = LocalContext.current
    // Pixels per dp as a Float, used to turn dp sizes into pixel budgets for stroke rendering and
    // to shift the book inside its graphics layer.
    val density = androidx.compose.ui.platform.LocalDensity.current.density
    val projects by viewModel.projects.collectAsState()
    // Prefers this project's copy from the collected list, so photos added, deleted or reordered
    // through the view model show up here; falls back to the passed-in model when the id is not in
    // the list.
    val latestModel = projects.find { it.id == liveNoteModel.id } ?: liveNoteModel
    val isLandscape =
        LocalConfiguration.current.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
    val pageFlipMode by viewModel.pageFlipMode.collectAsState()
    // showRadio is used as the width-to-height ratio and the flip mode picks the height share, so
    // changing either one resizes every page.
    val pageSize = calculateOptimalPageSize(latestModel.showRadio, pageFlipMode)
    // Gap between stacked pages in the spine style, remembered per page size and mode; every other
    // style uses 0.
    val spinePageGap = remember(pageSize, pageFlipMode) {
        if (pageFlipMode.style == PageFlipStyle.PaperSpine) {
            spineStackSpacingForPage(pageSize.width, pageFlipMode.maxFixDegree)
        } else {
            0f
        }
    }
    Log.d("Page Size: ", pageSize.toString())
    // Content URIs in content order, so position i here matches contentImages[i] and the index
    // handed to onEditImage.
    val imageUris = latestModel.contentImages.map { projectFileUri(context, latestModel.id, it.fileName) }

    // Opens a photo from the grid by file name; names not found among the content images are
    // ignored.
    fun openPhoto(fileName: String) {
        val index = latestModel.contentImages.indexOfFirst { it.fileName == fileName }
        if (index >= 0) {
            onEditImage(projectFileUri(context, latestModel.id, fileName), index)
        }
    }

    // 竖版每页放两张图
    val pageCount =
        if (latestModel.orientation == Orientation.VERTICAL) (imageUris.size + 1) / 2 else imageUris.size
    // One extra spread is added for the cover. Example: 5 images in VERTICAL give (5 + 1) / 2 = 3
    // pages and 4 spreads, while 5 images in the other orientation give 6. With no images the
    // count is 2.
    val totalPages = pageCount + if (pageCount > 0) 1 else 2
    // Premium flag is read as state, so gaining or losing premium recomposes the paywall parts.
    val premium by PremiumViewModel.isProAccount
    val palette = paperColors()
    // Cover files of the form THEME:<key> select a built-in hard-cover theme, whose colours then
    // tint the page edges and spine; any other cover file keeps the palette colours.
    val coverTheme = remember(latestModel.coverFile) {
        if (latestModel.coverFile.startsWith("THEME:")) {
            HardCoverThemes.byKey(latestModel.coverFile.removePrefix("THEME:"))
        } else {
            null
        }
    }
    val pageEdgeColor = coverTheme?.line ?: palette.pageEdge
    val spineColor = coverTheme?.background ?: palette.spine

    // Size of a photo's stroke canvas in dp for this aspect ratio and orientation.
    val baseContentSize =
        calculateStandardContentSize(
            aspectRatio = latestModel.aspectRatio,
            orientation = latestModel.orientation,
        )
    // Scale that fits that canvas inside one page without distortion; the smaller of the two
    // ratios wins, so both sides fit.
    val baseDrawScale =
        min(pageSize.width / baseContentSize.width, pageSize.height / baseContentSize.height)
    // Stroke canvas size in pixels, never below 1, so bitmap sizes derived from it stay positive.
    val strokeBasePxW =
        remember(baseContentSize, density) {
            max((baseContentSize.width * density).roundToInt(), 1)
        }
    val strokeBasePxH =
        remember(baseContentSize, density) {
            max((baseContentSize.height * density).roundToInt(), 1)
        }
    val strokePrefetchMax =
        remember(pageSize, density) {
            // Longest page side in pixels, held to 320..640. Example: a 200×300 dp page at density
            // 2.5 is 750 px and is cut to 640; at density 1 it is 300 px and is raised to 320.
            max(pageSize.width, pageSize.height).times(density).roundToInt().coerceIn(320, 640)
        }

    // Keyed by project id, so showing a different project starts again in the flip view.
    var viewerDisplayMode by remember(latestModel.id) { mutableStateOf(ViewerDisplayMode.FLIP) }
    // Neither flag nor selection is keyed, so both persist across project changes until cleared by
    // the buttons below.
    var isDeleteSelectionMode by remember { mutableStateOf(false) }
    // Selection holds file names rather than positions, so it stays correct if the grid is
    // reordered.
    var selectedGridFileNames by remember { mutableStateOf(setOf<String>()) }
    // After picking, photos are added and the list refreshed, so latestModel and the spread count
    // pick them up.
    val addPhotosLauncher =
        rememberMultiImagePickerLauncher { uris ->
            viewModel.addPhotos(latestModel.id, uris)
            viewModel.refresh()
        }
    // Clamped so an out-of-range initialPage still lands on a valid spread; keyed by project id,
    // so switching projects restarts from initialPage.
    var currentPage by remember(latestModel.id) { mutableIntStateOf(initialPage.coerceIn(0, totalPages - 1)) }
    // 连续滚动位置，用于驱动付费遮罩的透明度
    var flipScrollPos by remember(latestModel.id, pageFlipMode) { mutableFloatStateOf(initialPage.toFloat()) }
    // Paywall overlay opacity follows the continuous scroll position only when the mode needs
    // premium and the user lacks it; otherwise it is 0.
    val controlsAlpha =
        if (pageFlipMode.requiresPremium && !premium)
            premiumPaywallOverlayAlpha(flipScrollPos)
        else 0f
    // The unlock button shows only while that overlay is visible above a small threshold.
    val showPaywallStrip = pageFlipMode.requiresPremium && !premium && controlsAlpha > 0.001f
    // Reports each new spread index to the caller, including the starting one.
    LaunchedEffect(currentPage) {
        onPageChanged(currentPage)
    }

    // Opens a content image by index, ignoring indices outside the URI list.
    val clickImage: (Int) -> Unit = { index ->
        if (index >= 0 && index < imageUris.size) {
            onEditImage(imageUris[index], index)
        }
    }

    // 引导动画进度；null 表示未播放
    var introProgress by remember { mutableStateOf<Float?>(null) }
    // 自动翻页进度；null 表示未在自动翻页
    var autoProgress by remember { mutableStateOf<Float?>(null) }
    // Spread the auto-flip loop is turning from; FlipView uses it only while autoProgress is set.
    var autoBasePage by remember { mutableIntStateOf(0) }
    var isFlipScrolling by remember { mutableStateOf(false) }
    // True while the user drags pages or either animation runs; it is passed to prefetch and page
    // content so they can treat motion differently.
    val isFlipAnimating = isFlipScrolling || autoProgress != null || introProgress != null

    // Restarts whenever the spread, the photos, the pixel budgets, the motion flag, the display
    // mode or delete selection changes, cancelling the previous run.
    LaunchedEffect(
        currentPage,
        latestModel.contentImages,
        strokePrefetchMax,
        strokeBasePxW,
        strokeBasePxH,
        isFlipAnimating,
        viewerDisplayMode,
        isDeleteSelectionMode,
    ) {
        // Nothing is prefetched while the grid or delete selection covers the book.
        if (viewerDisplayMode != ViewerDisplayMode.FLIP || isDeleteSelectionMode) return@LaunchedEffect
        // Photo indices within two spreads on either side of the current spread, worked out for
        // this orientation.
        val prefetch =
            StrokePrefetchHelper.photoIndicesNearSpread(
                centerSpread = currentPage,
                orientation = latestModel.orientation,
                photoCount = latestModel.contentImages.size,
                radius = 2,
            )
        // Prefetches those photos' strokes at the canvas size, density and pixel cap, and tells
        // the helper whether pages are moving.
        StrokePrefetchHelper.prefetchPhotoItems(
            latestModel.contentImages,
            prefetch,
            strokeBasePxW,
            strokeBasePxH,
            density,
            strokePrefetchMax,
            isFlipAnimating,
        )
        // Queues overlay generation in the project folder for the same photos; mapNotNull drops
        // any index that no longer exists in contentImages, such as after a delete.
        StrokeOverlayStore.scheduleEnsureOverlays(
            projectDir(context, latestModel.id),
            prefetch.mapNotNull { idx ->
                latestModel.contentImages.getOrNull(idx)?.let { it.fileName to it.strokes }
            },
            strokeBasePxW,
            strokeBasePxH,
            density,
            strokePrefetchMax,
        )
    }

    // 自动翻页UI状态
    var isAutoFlipping by remember { mutableStateOf(false) }
    var showAutoFlipDialog by remember { mutableStateOf(false) }
    var showFlipModeDialog by remember { mutableStateOf(false) }
    // Coroutine scope tied to this composition, so auto-flip loops are cancelled when the screen
    // leaves.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    var mode by remember { mutableStateOf(AutoFlipMode.PerPageEase) }
    var curveSel by remember { mutableStateOf(AnimationCurve.EaseInOut) }
    // Duration text starts at 300 ms per spread, e.g. 4 spreads give "1200". It is remembered once
    // and does not follow later changes to totalPages.
    var tvDuration by remember {
        mutableStateOf(
            TextFieldValue("${totalPages * 300}"),
        )
    } // 初始值设置为页数*300
    // Per-spread duration text for the eased mode, starting at 300 ms.
    var tvPerPage by remember { mutableStateOf(TextFieldValue("300")) }

    // 首次进入时的引导动画（totalPages>0 时触发）
    // 仅当从非内页进入（initialPage=0）时播放提示动画，从内页进入（深度阅读）直接跳转
    var started by remember { mutableStateOf(false) }

    // started is remembered without keys, so the intro or the jump runs at most once while this
    // screen stays composed, even though the effect restarts when the spread count or project
    // changes.
    LaunchedEffect(totalPages, latestModel.id) {
        if (totalPages <= 0 || started) return@LaunchedEffect
        started = true
        // Waits briefly before acting. When opened on an inner page it jumps straight there and
        // skips the intro, clamped like the initial value: progress 0 over that page turns the
        // flip view to it, then the page is handed back to the user.
        delay(50)
        if (initialPage > 0) {
            currentPage = initialPage.coerceIn(0, totalPages - 1)
            introProgress = 0f
            delay(30)
            introProgress = null
            return@LaunchedEffect
        }
        // Walks progress through 0, 0.05, … 1, which is 21 values about 5 ms apart, animating one
        // turn from the current spread as a hint. The final 1 is held 30 ms before null hands
        // control back to FlipView.
        val steps = 20
        for (i in 0..steps) {
            introProgress = i / steps.toFloat()
            delay(5)
        }
        introProgress = 1f
        delay(30)
        introProgress = null
    }

    // Grid view and delete selection share one layout; entering delete selection always switches
    // to the grid.
    val isGridOrDelete = viewerDisplayMode == ViewerDisplayMode.GRID || isDeleteSelectionMode
    val isSpineMode = pageFlipMode.style == PageFlipStyle.PaperSpine
    val spineHintDismissRevision by viewModel.spineHintDismissRevision.collectAsState()
    // Re-read from the view model whenever the mode or the dismiss revision changes, so a
    // dismissal hides the hint at once.
    val isSpineHintDismissed = remember(pageFlipMode, spineHintDismissRevision) {
        viewModel.isSpineLandscapeHintDismissed(pageFlipMode)
    }
    // The hint appears only over the book, in portrait, for spine styles not yet dismissed.
    val showSpineHint = !isGridOrDelete && !isLandscape && isSpineMode && !isSpineHintDismissed

    // 横屏下使用书脊模式即视为已看过提示
    LaunchedEffect(isLandscape, pageFlipMode, isSpineMode) {
        if (isLandscape && isSpineMode) {
            viewModel.dismissSpineLandscapeHint(pageFlipMode)
        }
    }

    // 20 dp of horizontal padding in total (5 + 15) for every bar.
    val barPadding = Modifier.padding(start = 5.dp, end = 5.dp).padding(horizontal = 15.dp)
    val topBarPadding = Modifier.padding(top = if (isLandscape) 0.dp else 16.dp)
    // Bottom padding adds up to 24 dp in portrait and 8 dp in landscape.
    val bottomBarPadding =
        Modifier
            .padding(bottom = (if (isLandscape) 6 else 16).dp)
            .padding(bottom = (if (isLandscape) 2 else 8).dp)

    Box(
        modifier = Modifier.fillMaxSize().systemBarsPadding().background(palette.background),
        contentAlignment = Alignment.Center,
    ) {
        // Three states: grid or delete selection, an empty book, and the flip view. The top and
        // bottom bars for the flip view are drawn afterwards over the same Box.
        if (isGridOrDelete) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth().then(barPadding).then(topBarPadding),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (isDeleteSelectionMode) {
                        PaperIconButton(
                            text = stringResource(R.string.delete),
                            contentDescription = stringResource(R.string.delete_selected),
                            enabled = selectedGridFileNames.isNotEmpty(),
                            tint = Color(0xFFE53935),
                        ) {
                            // Deletes each selected file through the view model, then clears the
                            // selection; the button is also disabled while nothing is selected.
                            if (selectedGridFileNames.isNotEmpty()) {
                                selectedGridFileNames.forEach { viewModel.deletePhoto(latestModel.id, it) }
                                selectedGridFileNames = emptySet()
                            }
                        }
                    } else {
                        PaperIconButton(
                            iconRes = if (viewerDisplayMode == ViewerDisplayMode.GRID) R.drawable.book else R.drawable.square_grid_2x2,
                            contentDescription =
                                if (viewerDisplayMode == ViewerDisplayMode.GRID) {
                                    stringResource(R.string.viewer_flip_view)
                                } else {
                                    stringResource(R.string.viewer_grid_view)
                                },
                        ) {
                            // Toggles between grid and flip; from the grid this returns to the
                            // book.
                            viewerDisplayMode =
                                if (viewerDisplayMode == ViewerDisplayMode.FLIP) ViewerDisplayMode.GRID else ViewerDisplayMode.FLIP
                        }
                    }
                    PaperIconButton(
                        icon = if (isDeleteSelectionMode) Icons.Default.Check else Icons.Default.Delete,
                        contentDescription =
                            if (isDeleteSelectionMode) {
                                stringResource(R.string.done)
                            } else {
                                stringResource(R.string.delete)
                            },
                    ) {
                        // Ends delete selection and clears it, or enters it from either view by
                        // switching to the grid with an empty selection.
                        if (isDeleteSelectionMode) {
                            isDeleteSelectionMode = false
                            selectedGridFileNames = emptySet()
                        } else {
                            viewerDisplayMode = ViewerDisplayMode.GRID
                            isDeleteSelectionMode = true
                            selectedGridFileNames = emptySet()
                        }
                    }
                }
                // Grid callbacks in order: toggle one file in the selection, open a photo, and
                // persist a new order of file names.
                ViewerPageGrid(
                    latestModel,
                    isDeleteSelectionMode,
                    selectedGridFileNames,
                    { fileName ->
                        selectedGridFileNames =
                            if (selectedGridFileNames.contains(fileName)) {
                                // Sets are rebuilt rather than mutated, so each toggle assigns a
                                // new value and triggers recomposition.
                                selectedGridFileNames - fileName
                            } else {
                                selectedGridFileNames + fileName
                            }
                    },
                    { fileName -> openPhoto(fileName) },
                    { newOrder -> viewModel.reorderPhotos(latestModel.id, newOrder) },
                    palette,
                    Modifier.weight(1f).fillMaxWidth(),
                )
                Row(
                    modifier = Modifier.fillMaxWidth().then(barPadding).then(bottomBarPadding),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PaperIconButton(
                        iconRes = R.drawable.chevron_backward,
                        contentDescription = stringResource(R.string.back),
                    ) { onBack() }
                    // Adding photos is hidden while choosing photos to delete.
                    if (!isDeleteSelectionMode) {
                        PaperIconButton(
                            iconRes = R.drawable.plus,
                            contentDescription = stringResource(R.string.add_image),
                        ) { addPhotosLauncher() }
                    }
                }
            }
        } else if (totalPages == 0) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.no_images_to_display))
            }
        } else {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(
                    modifier = Modifier.graphicsLayer {
                        // Lifts the book by 6 dp in landscape and 25 dp in portrait, multiplied by
                        // density because translationY works in pixels.
                        translationY = density * (if (isLandscape) -6f else -25f)
                    },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // In VERTICAL a spread holds two images, so spread 2 of 5 images reads "4/5".
                    val shownPage =
                        if (latestModel.orientation == Orientation.VERTICAL) currentPage * 2 else currentPage
                    Text(
                        text = "$shownPage/${imageUris.size}",
                        modifier = Modifier.height((if (isLandscape) 16 else 20).dp),
                        color = palette.textSecondary,
                    )
                    Spacer(Modifier.height(if (isLandscape) 2.dp else 5.dp))
                    Box(modifier = Modifier.fillMaxWidth().height(pageSize.height.dp)) {
                        // Keying on the mode discards FlipView's internal state whenever another
                        // flip mode is picked.
                        key(pageFlipMode) {
                            // 自动翻页优先，其次是引导动画
                            val externalProgress = autoProgress ?: introProgress
                            // Auto flip overrides the intro. The intro animates from the current
                            // page (0, or the page jumped to), while auto flip animates from the
                            // page its loop is currently on.
                            val basePage = if (autoProgress != null) autoBasePage else currentPage
                            // Arguments in order: style, spread count, page size, maximum angle
                            // and spine gap; a builder for one side of a page (the cover at index
                            // 0), a second builder passing true as the last ViewerFlipPageContent
                            // argument, and a blank page-sized filler; the tap handler; external
                            // progress and its base spread; callbacks for the settled spread, the
                            // continuous scroll position and the drag state; then edge and spine
                            // colours.
                            FlipView(
                                pageFlipMode.style,
                                totalPages,
                                pageSize,
                                pageFlipMode.maxFixDegree,
                                spinePageGap,
                                { index ->
                                    if (index == 0) {
                                        // Index 0 is the cover, clipped to the page-end shape on a
                                        // white background.
                                        Box(
                                            modifier = Modifier
                                                .clip(PaperShapes.pageEnd)
                                                .background(Color.White)
                                                .NoEffectClick {},
                                        ) {
                                            CoverView(latestModel)
                                        }
                                    } else {
                                        Shadowed(
                                            modifier = Modifier,
                                            blurRadius = 6.dp,
                                        ) {
                                            ViewerFlipPageContent(
                                                latestModel,
                                                index,
                                                imageUris,
                                                clickImage,
                                                pageSize,
                                                baseDrawScale,
                                                density,
                                                strokePrefetchMax,
                                                isFlipAnimating,
                                                false,
                                            )
                                        }
                                    }
                                },
                                { index ->
                                    Shadowed(
                                        modifier = Modifier,
                                        blurRadius = 6.dp,
                                    ) {
                                        ViewerFlipPageContent(
                                            latestModel,
                                            index,
                                            imageUris,
                                            clickImage,
                                            pageSize,
                                            baseDrawScale,
                                            density,
                                            strokePrefetchMax,
                                            isFlipAnimating,
                                            true,
                                        )
                                    }
                                },
                                { Box(Modifier.size(pageSize.width.dp, pageSize.height.dp)) },
                                { page ->
                                    val index =
                                        if (latestModel.orientation == Orientation.VERTICAL) page * 2 else page
                                    // Maps a tapped spread to its first image, page × 2 in
                                    // VERTICAL, and ignores spreads whose index falls past the
                                    // last image.
                                    if (index < imageUris.size) {
                                        onEditImage(imageUris[index], index)
                                    }
                                },
                                externalProgress,
                                basePage,
                                { currentPage = it },
                                { flipScrollPos = it },
                                { isFlipScrolling = it },
                                pageEdgeColor,
                                spineColor,
                            )
                            // Centre paywall overlay is drawn over the book only while its alpha
                            // is positive.
                            if (controlsAlpha > 0f) {
                                FlipPremiumCenterOverlay(controlsAlpha)
                            }
                        }
                    }
                }
            }
        }

        // Top bar for the flip view, pinned to the top edge over the book.
        if (!isGridOrDelete) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .then(barPadding)
                    .then(topBarPadding),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (isDeleteSelectionMode) {
                        PaperIconButton(
                            text = stringResource(R.string.delete),
                            contentDescription = stringResource(R.string.delete_selected),
                            enabled = selectedGridFileNames.isNotEmpty(),
                            tint = Color(0xFFE53935),
                        ) {
                            if (selectedGridFileNames.isNotEmpty()) {
                                selectedGridFileNames.forEach { viewModel.deletePhoto(latestModel.id, it) }
                                selectedGridFileNames = emptySet()
                            }
                        }
                    } else {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            PaperIconButton(
                                iconRes = if (viewerDisplayMode == ViewerDisplayMode.GRID) R.drawable.book else R.drawable.square_grid_2x2,
                                contentDescription =
                                    if (viewerDisplayMode == ViewerDisplayMode.GRID) {
                                        stringResource(R.string.viewer_flip_view)
                                    } else {
                                        stringResource(R.string.viewer_grid_view)
                                    },
                            ) {
                                viewerDisplayMode =
                                    if (viewerDisplayMode == ViewerDisplayMode.FLIP) ViewerDisplayMode.GRID else ViewerDisplayMode.FLIP
                            }
                            // Shows the current mode's label and opens the mode picker.
                            PaperTextButton(pageFlipModeLabel(pageFlipMode)) {
                                showFlipModeDialog = true
                            }
                            // ShowPremiumAction is passed directly as the click handler.
                            if (showPaywallStrip) {
                                PaperTextButton(stringResource(R.string.flip_premium_unlock_button), onClick = ShowPremiumAction)
                            }
                        }
                    }
                    PaperIconButton(
                        icon = if (isDeleteSelectionMode) Icons.Default.Check else Icons.Default.Delete,
                        contentDescription =
                            if (isDeleteSelectionMode) {
                                stringResource(R.string.done)
                            } else {
                                stringResource(R.string.delete)
                            },
                    ) {
                        if (isDeleteSelectionMode) {
                            isDeleteSelectionMode = false
                            selectedGridFileNames = emptySet()
                        } else {
                            viewerDisplayMode = ViewerDisplayMode.GRID
                            isDeleteSelectionMode = true
                            selectedGridFileNames = emptySet()
                        }
                    }
                }
                // Hint strip is placed 44 dp below the bar; its dismiss records the dismissal for
                // the current mode in the view model.
                SpineLandscapeHintStrip(
                    showSpineHint,
                    { viewModel.dismissSpineLandscapeHint(pageFlipMode) },
                    Modifier
                        .align(Alignment.BottomStart)
                        .offset(y = 44.dp)
                        .padding(start = 44.dp, end = 48.dp),
                )
            }
        }

        if (!isGridOrDelete) {
            val bottomBarModifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .then(barPadding)
                    .then(bottomBarPadding)
            // The bottom bar and auto-flip dialog appear only when there are spreads.
            if (totalPages > 0) {
                Row(
                    modifier = bottomBarModifier,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PaperIconButton(
                        iconRes = R.drawable.chevron_backward,
                        contentDescription = stringResource(R.string.back),
                    ) { onBack() }
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        PaperIconButton(
                            text =
                                if (isAutoFlipping) {
                                    stringResource(R.string.auto_flip_stop_short)
                                } else {
                                    stringResource(R.string.auto_flip_start_short)
                                },
                        ) {
                            // Stopping clears the flag that every auto-flip frame checks and drops
                            // the external progress at once, so FlipView goes back to its own
                            // page.
                            if (isAutoFlipping) {
                                isAutoFlipping = false
                                autoProgress = null
                            } else {
                                showAutoFlipDialog = true
                            }
                        }
                        PaperIconButton(
                            iconRes = R.drawable.plus,
                            contentDescription = stringResource(R.string.add_image),
                        ) { addPhotosLauncher() }
                    }
                }
                if (showAutoFlipDialog) {
                    AutoFlipDialog(
                        mode,
                        curveSel,
                        tvDuration,
                        tvPerPage,
                        { mode = it },
                        { curveSel = it },
                        { tvDuration = it },
                        { tvPerPage = it },
                        { showAutoFlipDialog = false },
                        { flipMode, curve, totalDurationMs, perPageDurationMs ->
                            showAutoFlipDialog = false
                            // Needs at least two spreads. Each run starts from spread 0 with
                            // progress 0 and sets the running flag before the loop launches.
                            val pages = totalPages
                            if (pages > 1) {
                                currentPage = 0
                                autoBasePage = 0
                                autoProgress = 0f
                                isAutoFlipping = true
                                if (flipMode == AutoFlipMode.PerPageEase) {
                                    // 逐页按曲线缓动翻页
                                    scope.launch {
                                        val frameMs = 16L
                                        // Whole frames per spread at 16 ms each, at least one.
                                        // Example: 300 ms gives 300 / 16 = 18 frames, so eased
                                        // progress steps from 1/18 up to 1.
                                        val frames = (perPageDurationMs / frameMs).coerceAtLeast(1L)
                                        // Turns spreads 0 through pages − 2 in order, so 4 spreads
                                        // make 3 turns; checking the flag on every frame lets Stop
                                        // end the loop within one frame.
                                        for (page in 0 until pages - 1) {
                                            autoBasePage = page
                                            for (frame in 1..frames) {
                                                if (!isAutoFlipping) return@launch
                                                autoProgress = curve.transform(frame.toFloat() / frames)
                                                delay(frameMs)
                                            }
                                        }
                                        // A run that reaches its end clears the flag and hands
                                        // control back to FlipView.
                                        isAutoFlipping = false
                                        autoProgress = null
                                    }
                                } else {
                                    // 在总时长内匀速翻完所有页
                                    scope.launch {
                                        val frameMs = 16L
                                        // The whole run is split into 16 ms frames, at least one.
                                        val frames = (totalDurationMs / frameMs).coerceAtLeast(1L)
                                        for (frame in 1..frames) {
                                            if (!isAutoFlipping) return@launch
                                            // Maps a frame to a position across all turns and
                                            // splits it into base spread and progress. Example: 4
                                            // spreads and 1200 ms give 75 frames; frame 30 is 1.2,
                                            // so base 1 and progress 0.2. Frame 75 is 3.0, clamped
                                            // to base 2 with progress 1, so the base never passes
                                            // the last turn.
                                            val position = frame.toFloat() / frames * (pages - 1)
                                            val base = position.toInt().coerceAtMost(pages - 2)
                                            autoBasePage = base
                                            autoProgress = position - base
                                            delay(frameMs)
                                        }
                                        isAutoFlipping = false
                                        autoProgress = null
                                    }
                                }
                            }
                        },
                    )
                }
            }
            if (showFlipModeDialog) {
                // The chosen mode goes straight to the view model; the dialog closes itself
                // through the second callback.
                PageFlipModeDialog(
                    pageFlipMode,
                    { viewModel.setPageFlipMode(it) },
                    { showFlipModeDialog = false },
                )
            }
        }
    }
}

/**
 * One-line accessors that read or write the holder passed in; each keeps no state of its own.
 */
private fun readFlag5(state: MutableState<Boolean>) = state.value

private fun readViewerDisplayMode(state: MutableState<ViewerDisplayMode>) = state.value

private fun readIsDeleteSelectionMode(state: MutableState<Boolean>) = state.value

/**
 * Writes straight through to the holder, so any composable reading it recomposes.
 */
private fun writeIsDeleteSelectionMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedGridFileNames(state: MutableState<Set<String>>) = state.value

// The cover image opens with index -1; content images open with their position.
private fun openPhoto(
    context: Context,
    model: LiveNoteModel,
    onOpenMediaViewer: (Uri, Int) -> Unit,
    fileName: String,
) {
    // Same URI rule for the cover and content images; it is built before the checks.
    val uri = projectFileUri(context, model.id, fileName)
    // The cover is tested first, so a file that is both the cover and a content image opens with
    // -1.
    if (fileName == model.coverFile) {
        onOpenMediaViewer(uri, -1)
        return
    }
    val index = model.contentImages.indexOfFirst { it.fileName == fileName }
    // Names found in neither place do nothing.
    if (index >= 0) {
        onOpenMediaViewer(uri, index)
    }
}

private fun readCurrentPage(state: MutableIntState) = state.intValue

private fun readFlipScrollPos(state: MutableFloatState) = state.floatValue

private fun readIntroProgress(state: MutableState<Float>) = state.value

private fun readAutoProgress(state: MutableState<Float>) = state.value

private fun readAutoBasePage(state: MutableIntState) = state.intValue

private fun readIsFlipScrolling(state: MutableState<Boolean>) = state.value

private fun writeIsFlipScrolling(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIsAutoFlipping(state: MutableState<Boolean>) = state.value

private fun writeIsAutoFlipping(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowAutoFlipDialog(state: MutableState<Boolean>) = state.value

private fun writeShowAutoFlipDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowFlipModeDialog(state: MutableState<Boolean>) = state.value

private fun writeShowFlipModeDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAutoFlipMode(state: MutableState<AutoFlipMode>) = state.value

private fun readAutoFlipCurve(state: MutableState<AnimationCurve>) = state.value

private fun readDurationText(state: MutableState<TextFieldValue>) = state.value

private fun readPerPageText(state: MutableState<TextFieldValue>) = state.value

private fun readIntroStarted(state: MutableState<Boolean>) = state.value

private fun writeIntroStarted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Round 36 dp button with a light grey fill and a Shadowed drop shadow, showing an 18 dp drawable
 * resource; the whole circle takes clicks. The same modifier is given to the shadow wrapper and to
 * the circle.
 */
@Composable
fun ActionButton(
    modifier: Modifier = Modifier,
    image: Int,
    contentDescription: String? = null,
    action: () -> Unit,
) {
    Shadowed(modifier = modifier) {
        Box(
            modifier = modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(Color(0xFFF8F9FA))
                .clickable { action() },
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(image),
                contentDescription = contentDescription,
                modifier = Modifier.size(18.dp),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * Same button for an ImageVector icon, written as an expression body that returns the Shadowed
 * call.
 */
@Composable
fun ActionButton(
    modifier: Modifier = Modifier,
    imageVector: ImageVector,
    contentDescription: String? = null,
    action: () -> Unit
) = Shadowed(modifier = modifier) {
    Box(
        modifier = modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(Color(0xFFF8F9FA))
            .clickable(onClick = { action() }),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector, contentDescription,
            modifier = Modifier.size(18.dp)
        )
    }
}

// Lays out the content together with a blurred, tinted copy of it that is offset by the given amounts.
@Composable
fun Shadowed(
    modifier: Modifier = Modifier,
    color: Color = Color.Black.copy(alpha = 0.05f),
    offsetX: Dp = 3.dp,
    offsetY: Dp = 3.dp,
    blurRadius: Dp = 16.dp,
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current
    // Offsets are truncated to whole pixels, while the blur is rounded up so the shadow's room
    // never falls short.
    val offsetXPx = with(density) { offsetX.toPx().toInt() }
    val offsetYPx = with(density) { offsetY.toPx().toInt() }
    val blurRadiusPx = ceil(with(density) { blurRadius.toPx() }).toInt()
    // The copy is recoloured by drawing it into a layer whose paint carries the shadow matrix. It
    // is then blurred with unbounded edges so it may spread past its bounds, and padded by the
    // blur radius so the blur has room inside the box.
    val shadowMod = Modifier
        .drawWithContent {
            val colorMatrix = shadowColorMatrix(color)
            val colorFilter = ColorFilter.colorMatrix(ColorMatrix(colorMatrix))
            val paint = Paint().apply { this.colorFilter = colorFilter }
            drawContext.canvas.saveLayer(
                Rect(0f, 0f, size.width, size.height),
                paint
            )
            drawContent()
            drawContext.canvas.restore()
        }
        .blur(blurRadius, BlurredEdgeTreatment.Unbounded)
        .padding(blurRadius)
    // Children are the content followed by a second copy inside the shadow box. The policy assumes
    // content emits a single layout node, so measurables[0] is the content and [1] the shadow.
    Layout(
        content = {
            content()
            // Shadow here
            Box(
                modifier = shadowMod,
                contentAlignment = Alignment.TopStart,
                content = { content() }
            )
        },
        modifier = modifier,
        measurePolicy = remember(blurRadiusPx, offsetXPx, offsetYPx) {
            // Remembered per pixel value, so a new policy is made only when the blur or an offset
            // changes.
            object : MeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<Measurable>,
                    constraints: Constraints
                ): MeasureResult {
                    // The content takes the incoming constraints, and it alone sets this layout's
                    // size.
                    val placeable = measurables[0].measure(constraints)
                    // The shadow may grow past the content by the blur radius on each side
                    val shadow = measurables[1].measure(
                        Constraints(
                            maxWidth = placeable.width + blurRadiusPx * 2,
                            maxHeight = placeable.height + blurRadiusPx * 2
                        )
                    )
                    // The shadow is placed first so it draws beneath the content. Example: blur 16
                    // dp and offset 3 dp at density 2 give 32 px and 6 px; the box goes to (−26,
                    // −26), and its 32 px padding puts the copy at (6, 6), just right of and below
                    // the content.
                    return layout(placeable.width, placeable.height) {
                        shadow.place(offsetXPx - blurRadiusPx, offsetYPx - blurRadiusPx)
                        placeable.place(0, 0)
                    }
                }
            }
        }
    )
}

// Viewer helpers: a shadow colour matrix, the easing curve maths and the
// half-page image view.

// Drops the source RGB and replaces it with the given colour, keeping the source alpha scaled by the colour's alpha.
private fun shadowColorMatrix(color: Color): FloatArray {
    // Starts from the identity 4×5 matrix in row-major order: 0, 6 and 12 are the red, green and
    // blue gains, 4, 9 and 14 the matching offsets in 0..255 units, and 18 the alpha gain.
    // Example: the default black at alpha 0.05 gives RGB 0 and 5 % of the source alpha.
    val shadowColorMatrix = ColorMatrix().values
    shadowColorMatrix[0] = 0f
    shadowColorMatrix[6] = 0f
    shadowColorMatrix[12] = 0f
    shadowColorMatrix[4] = color.red * 255f
    shadowColorMatrix[9] = color.green * 255f
    shadowColorMatrix[14] = color.blue * 255f
    shadowColorMatrix[18] = color.alpha
    return shadowColorMatrix
}

/**
 * Easing for t in 0..1, with both ends fixed at 0 and 1. EaseIn is t³, EaseOut mirrors it, and
 * EaseInOut joins the two halves at 0.5. Example: EaseInOut gives 4 × 0.25³ = 0.0625 at t = 0.25,
 * and 1 + (−0.5)(−0.25)(−0.5) = 0.9375 at t = 0.75.
 */
fun calculateCurveValue(t: Float, curve: AnimationCurve): Float {
    return when (curve) {
        AnimationCurve.Linear -> t
        AnimationCurve.EaseIn -> t * t * t
        AnimationCurve.EaseOut -> 1 - (1 - t) * (1 - t) * (1 - t)
        AnimationCurve.EaseInOut -> if (t < 0.5f) 4 * t * t * t else 1 + (2 * t - 2) * (t - 1) * (2 * t - 2)
    }
}

/**
 * Lets the auto-flip loop write curve.transform(fraction) for each frame.
 */
fun AnimationCurve.transform(t: Float): Float = calculateCurveValue(t, this)

// Shows the image at double scale, shifted left by half a page width.
@Composable
fun HalfImageView(side: ImageSide, pageSize: Size, uri: String) {
    // The image is laid out at exactly one page size with Fit scaling; the layer transform changes
    // only drawing, not the space this composable takes in layout.
    Box(
        modifier = Modifier.graphicsLayer {
            scaleX = 2f
            scaleY = 2f
            translationX = -pageSize.width / 2
        },
        contentAlignment = Alignment.TopStart
    ) {
        AsyncImage(
            model = uri,
            contentDescription = stringResource(R.string.edit_image),
            modifier = Modifier.size(pageSize.width.dp, pageSize.height.dp),
            contentScale = ContentScale.Fit
        )
    }
}
