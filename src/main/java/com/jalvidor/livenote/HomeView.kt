/*
 * Composes the home screen as two layers: a background colour picker pinned to the bottom, and the
 * project list drawn over it, with the viewer drawn over the list while a project is open. A
 * single showBgPicker flag both reveals the picker and shrinks the list into an inset, rounded
 * card, and the list's bottom padding animates so the picker strip becomes visible. Process
 * lifecycle events trigger a pull from the view model and count app openings for the promo dialog,
 * which may appear after leaving the viewer. The PDF import and export states are watched and
 * reset once finished, and a finished import passes its project id to the list so it can open that
 * project's metadata editor.
 */
package com.jalvidor.livenote

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.navigation.NavHostController
import com.jalvidor.livenote.component.DeveloperAppsPromoDialog
import com.jalvidor.livenote.data.PdfExportState
import com.jalvidor.livenote.data.PdfImportState
import com.jalvidor.livenote.data.LiveNoteViewModel
import com.jalvidor.livenote.ui.theme.paperColors
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.jalvidor.livenote.ui.theme.PaperColors
import com.jalvidor.livenote.ui.theme.PaperPalette
import com.jalvidor.livenote.ui.theme.pageBackgroundDark
import com.jalvidor.livenote.ui.theme.selectionRingColor

@Composable
fun HomeView(
    viewModel: LiveNoteViewModel,
    navController: NavHostController,
    onOpenWebDavSettings: () -> Unit = {},
) {
    val projects by viewModel.projects.collectAsState()
    val displayMode by viewModel.displayMode.collectAsState()
    val backgroundColor by viewModel.backgroundColor.collectAsState()
    // Only the id is saved across recreation, and the project is looked up again on each
    // composition. If the project is no longer in projects, find returns null and the viewer is
    // not shown, even though the id is still set.
    var viewingProjectId by rememberSaveable { mutableStateOf<String?>(null) }
    val viewingProject = viewingProjectId?.let { id -> projects.find { it.id == id } }
    // A null value means no page was recorded, and the viewer then opens at page 0.
    var viewingProjectPage by rememberSaveable { mutableStateOf<Int?>(null) }
    // The state object is kept as well as the delegated variable, so that bgPicker can be handed
    // the same MutableState and change it from inside the picker.
    val showBgPickerState = remember { mutableStateOf(false) }
    var showBgPicker by showBgPickerState
    // This uses plain remember rather than rememberSaveable, so a pending metadata-edit request is
    // lost if the activity is recreated.
    var openMetaEditProjectId by remember { mutableStateOf<String?>(null) }
    // The padding animates from 0 to 120 dp over 220 ms. This matches the picker box height and
    // its slide duration, so the list rises in step with the picker.
    val bottomPad by animateDpAsState(
        targetValue = if (showBgPicker) 120.dp else 0.dp,
        animationSpec = tween(220),
        label = "bottomPadAnim"
    )

    val palette = paperColors()

    val context = LocalContext.current
    var showDeveloperAppsPromo by remember { mutableStateOf(false) }
    // This flag limits the open count to once per foreground session. It is held with remember, so
    // it also starts false again whenever HomeView re-enters composition.
    var sessionOpenCounted by remember { mutableStateOf(false) }

    // 进入前台：触发一次拉取并计一次打开；回到后台时重置开次计数标志
    DisposableEffect(Unit) {
        // The observer watches the whole process rather than an activity, so moving between
        // screens or activities inside the app does not produce new start and stop events.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    // A pull runs on every ON_START, whether or not the open was already counted.
                    viewModel.pullOnResume()
                    if (!sessionOpenCounted) {
                        DeveloperAppsPromo.incrementOpenCount(context)
                        sessionOpenCounted = true
                    }
                }
                Lifecycle.Event.ON_STOP -> {
                    // 下次回到前台时重新计一次打开
                    sessionOpenCounted = false
                }
                else -> {}
            }
        }
        // A lifecycle that is already started replays ON_START to a newly added observer, so the
        // first composition also triggers a pull and an open count.
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // This background layer is composed first, so the list Box below is drawn on top of it.
    Box(Modifier.fillMaxSize().systemBarsPadding().background(palette.background)) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The weighted Spacer takes all leftover height, which pushes the picker to the bottom
            // of the screen.
            Spacer(Modifier.weight(1f))
            AnimatedVisibility(
                visible = showBgPicker,
                enter = slideInVertically(animationSpec = tween(220), initialOffsetY = { it }) + fadeIn(),
                exit = slideOutVertically(animationSpec = tween(220), targetOffsetY = { it }) + fadeOut()
            ) {
                // The 120 dp height must stay equal to the bottomPad target, or the list will
                // overlap the picker or leave a gap.
                Box(Modifier.fillMaxWidth().height(120.dp).padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
                    Shadowed(modifier = Modifier, color = palette.shadow, offsetX = 0.dp, blurRadius = 10.dp) {
                        bgPicker(palette, showBgPickerState, viewModel)
                    }
                }
            }
        }
    }

    // While the picker is shown, the list is inset by 16 dp at the top and sides and gets rounded
    // corners. These values switch instantly, unlike bottomPad, which animates.
    val targetPadH = if (showBgPicker) 16.dp else 0.dp
    val targetPadTop = if (showBgPicker) 16.dp else 0.dp
    val targetCorner = if (showBgPicker) 16.dp else 0.dp
  // The gaps are applied before systemBarsPadding, so the inset is added on top of the system bar
  // insets. The clip comes last, so it rounds the list and the viewer together.
  Box(
      Modifier
          .fillMaxSize()
          .padding(top = targetPadTop)
          .padding(horizontal = targetPadH)
          .padding(bottom = bottomPad)
          .systemBarsPadding()
          .clip(RoundedCornerShape(targetCorner)),
      contentAlignment = Alignment.TopStart
  ) {
      // Opening a project only sets viewingProjectId; the viewer shown below reacts to that
      // change.
      LiveNoteListScreen(
            viewModel = viewModel,
            liveNoteModels = projects,
            showBackgroundPicker = showBgPicker,
            onCreateProject = { name, uris -> viewModel.createProject(name, uris) },
            onCreateProjectFromPdf = { name, uri -> viewModel.createProjectFromPdf(name, uri) },
            onOpenProject = { id -> viewingProjectId = id },
            onDeleteProject = { id -> viewModel.deleteProject(id) },
            onReorder = { ids -> viewModel.reorderProjects(ids) },
            openMetaEditProjectId = openMetaEditProjectId,
            onOpenMetaEditConsumed = { openMetaEditProjectId = null },
            displayMode = displayMode,
            onToggleDisplayMode = { viewModel.toggleDisplayMode() },
            onShowBackgroundPicker = { showBgPicker = !showBgPicker },
            onExportPdf = { id -> viewModel.exportProjectToPdf(id) },
            onOpenWebDavSettings = onOpenWebDavSettings,
        )
        // The viewer is composed after the list in the same Box, so it covers the list completely.
        if (viewingProject != null) {
            // onBack clears both the id and the page, so the next project starts at page 0.
            // onEditImage builds the route by filling the placeholders; for example, project "p1"
            // and index 3 replace {projectId} and {imageIndex} with "p1" and "3".
            ViewerScreen(
                viewModel = viewModel,
                liveNoteModel = viewingProject,
                initialPage = viewingProjectPage ?: 0,
                onBack = {
                    viewingProjectId = null
                    viewingProjectPage = null
                    if (DeveloperAppsPromo.shouldShowPromo(context)) {
                        // Only the flag is set here; the dialog itself is composed at the end of
                        // HomeView.
                        showDeveloperAppsPromo = true
                    }
                },
                onEditImage = { _, idx ->
                    navController.navigate(
                        Routes.ImageEdit.replace("{projectId}", viewingProject.id).replace("{imageIndex}", "$idx")
                    )
                },
                onPageChanged = { idx -> viewingProjectPage = idx },
            )
        }
    }

    // PDF import completion handler: open meta edit automatically
    val importState by viewModel.pdfImportState.collectAsState()
    // The effect is keyed on the state, so resetting it relaunches the effect with a non-Done
    // value that does nothing. The id is stored first so it survives the reset until the list
    // calls onOpenMetaEditConsumed.
    LaunchedEffect(importState) {
        // The value is copied into a local so it can be smart-cast, because a delegated property
        // cannot be.
        val s = importState
        if (s is PdfImportState.Done) {
            openMetaEditProjectId = s.projectId
            viewModel.resetPdfImportState()
        }
    }

    // PDF export state: 成功或失败结束后 reset
    val exportState by viewModel.pdfExportState.collectAsState()
    LaunchedEffect(exportState) {
        // Done and Error are handled the same way: the state is reset, and nothing is shown to the
        // user from here.
        when (exportState) {
            is PdfExportState.Done -> {
                viewModel.resetPdfExportState()
            }
            is PdfExportState.Error -> {
                viewModel.resetPdfExportState()
            }
            else -> {}
        }
    }

    if (showDeveloperAppsPromo) {
        // Both buttons record the dismissal and hide the dialog; visiting the store also passes
        // storeUrl to toApp.
        DeveloperAppsPromoDialog(
            onClose = {
                DeveloperAppsPromo.markPromoDismissed(context)
                showDeveloperAppsPromo = false
            },
            onVisitStore = {
                DeveloperAppsPromo.markPromoDismissed(context)
                showDeveloperAppsPromo = false
                toApp(DeveloperAppsPromo.storeUrl())
            },
        )
    }
}

/**
 * Background colours offered by the picker; the first is the default paper colour.
 */
private val bgPickerColors = listOf(
    PaperColors.background,
    Color(0xFFFFFFFF),
    Color(0xFFEDE4D3),
    Color(0xFFE4ECE1),
    Color(0xFFE1E8F0),
    Color(0xFFF2E3E3),
    Color(0xFF3A3A3C),
    pageBackgroundDark,
)

/**
 * The background colour picker under the home list: tapping a swatch stores it as the background
 * colour (the theme follows), the close button hides the picker.
 */
@Composable
fun bgPicker(palette: PaperPalette, showBgPicker: MutableState<Boolean>, viewModel: LiveNoteViewModel) {
    // Each swatch is compared to this value by equality. If the stored colour is not in
    // bgPickerColors, every swatch shows the divider ring.
    val selectedColor by viewModel.backgroundColor.collectAsState()
    // The close icon content is rebuilt only when the palette changes, for example after a dark
    // swatch switches the theme.
    val closeIcon = remember(palette) { CloseIconContent(palette) }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(palette.surface)
            .padding(horizontal = 12.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This row takes the width left beside the close button and scrolls sideways. Eight 36 dp
        // swatches with seven 10 dp gaps need 358 dp.
        Row(
            Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            bgPickerColors.forEach { color ->
                Box(
                    Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(color)
                        .border(
                            2.dp,
                            if (color == selectedColor) selectionRingColor(palette.background) else palette.divider,
                            CircleShape,
                        )
                        .clickable(onClick = HomeViewColorSelect(viewModel, color))
                )
            }
        }
        // The dismiss handler receives the same state object that HomeView reads as showBgPicker,
        // which is how the picker can be closed from inside itself.
        IconButton(onClick = HomeViewBgPickerDismiss(showBgPicker)) {
            closeIcon()
        }
    }
}
