/*
 * Renders the home screen that lists note projects and sends the user's create, import, export,
 * delete, reorder and edit actions to the caller's callbacks or to the view model. The composable
 * keeps local UI state: a reversed copy of the project list, pending delete and export ids, and
 * visibility flags for sheets, menus and dialogs. Several activity-result launchers feed their
 * results back into those callbacks or into LiveNoteDataManager. Sync state and PDF import and
 * export progress are collected from the view model and shown as a spinner, a conflict banner,
 * toasts and dimming overlays. Two helpers copy a bundled template PDF into the cache to get a
 * file Uri and map template keys to localized titles.
 */
package com.jalvidor.livenote

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvidor.livenote.component.PaperIconButton
import com.jalvidor.livenote.component.PopupMenu
import com.jalvidor.livenote.component.PopupMenuItem
import com.jalvidor.livenote.component.ProjectCoverCallbacks
import com.jalvidor.livenote.component.ProjectCoverModeTransition
import com.jalvidor.livenote.component.TemplatePicker
import com.jalvidor.livenote.component.rememberMultiImagePickerLauncher
import com.jalvidor.livenote.data.DisplayMode
import com.jalvidor.livenote.data.LiveNoteDataManager
import com.jalvidor.livenote.data.LiveNoteModel
import com.jalvidor.livenote.data.LiveNoteViewModel
import com.jalvidor.livenote.data.PdfExportState
import com.jalvidor.livenote.data.PdfImportState
import com.jalvidor.livenote.premium.PayAllInOneView
import com.jalvidor.livenote.ui.theme.FixedPanelColors
import com.jalvidor.livenote.ui.theme.FixedPanelTheme
import com.jalvidor.livenote.ui.theme.PaperShapes
import com.jalvidor.livenote.ui.theme.paperColors
import com.jalvidor.livenote.ui.theme.paperShadow
import com.jalvidor.widgettodo.instruction.PrivacyAndPermissionScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.burnoutcrew.reorderable.rememberReorderableLazyGridState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.material.icons.filled.Sync
import androidx.compose.ui.draw.rotate
import java.io.File
import java.io.FileOutputStream

const val PrivacyURL: String = "https://docs.example/privacy"
const val UserProtocol: String = "https://docs.example/user-protocol"
/**
 * Name of the private SharedPreferences file for the keys below; in this screen only
 * PrivacyPermissionKey is read from it.
 */
const val LiveNotePreference: String = "LIVENOTE_PREFERENCE"
/**
 * Boolean flag; when it is absent or false, the privacy sheet opens the first time this screen is
 * composed.
 */
const val PrivacyPermissionKey = "Privacy_Confirm_Key"
const val ProAccountKey: String = "PRO_ACCOUNT"
const val BindPhoneNumber: String = "BIND_PHONE_NUMBER"
const val UserID: String = "USERID"
const val FreeVerifyCodeKey: String = "FREE_VERIFY_CODE_KEY"

/**
 * liveNoteModels arrives in stored order and is shown reversed, so its last model appears first;
 * onReorder gets ids back in stored order. A non-null openMetaEditProjectId asks the screen to
 * open the info editor for that project, and onOpenMetaEditConsumed is then called so the caller
 * can clear the request.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LiveNoteListScreen(
    viewModel: LiveNoteViewModel,
    liveNoteModels: List<LiveNoteModel>,
    showBackgroundPicker: Boolean = false,
    onCreateProject: (String, List<Uri>) -> Unit,
    onCreateProjectFromPdf: (String, Uri) -> Unit = { _, _ -> },
    onOpenProject: (String) -> Unit,
    onDeleteProject: (String) -> Unit,
    onReorder: (List<String>) -> Unit,
    openMetaEditProjectId: String? = null,
    onOpenMetaEditConsumed: () -> Unit = {},
    displayMode: DisplayMode = DisplayMode.LIST,
    onToggleDisplayMode: () -> Unit = {},
    onShowBackgroundPicker: () -> Unit = {},
    onShowPrivacySheet: () -> Unit = {},
    onExportPdf: (String) -> Unit = {},
    onOpenWebDavSettings: () -> Unit = {},
) {
    val context = LocalContext.current
    val newProjectName = stringResource(id = R.string.new_project)
    val newPdfProjectName = stringResource(id = R.string.new_pdf_project)
    // Name passed to the create callbacks; blank values fall back to the localized defaults at
    // each call site.
    var pendingCreateProjectName by remember { mutableStateOf(newProjectName) }

    val syncState by viewModel.syncState.collectAsState()
    // 显示同步失败的 Toast
    var lastSyncErrorToast by remember { mutableStateOf<String?>(null) }
    // The effect is keyed on both the error and the syncing flag, so it runs again when a sync
    // ends. A toast appears once for each distinct error text. For example, two failed syncs that
    // both report "timeout" give one toast; a sync that ends with no error clears the memory, so a
    // later "timeout" shows again.
    LaunchedEffect(syncState.lastError, syncState.isSyncing) {
        if (!syncState.isSyncing) {
            val lastError = syncState.lastError
            if (lastError != null && lastError != lastSyncErrorToast) {
                Toast.makeText(context, context.getString(R.string.sync_failed, lastError), Toast.LENGTH_LONG).show()
                lastSyncErrorToast = lastError
            } else if (lastError == null) {
                lastSyncErrorToast = null
            }
        }
    }
    // While non-null, the delete confirmation dialog is shown for this project id until it is
    // confirmed or dismissed.
    val pendingDeleteId = remember { mutableStateOf<String?>(null) }
    // The MutableState object itself is kept so it can be handed to SettingActionHandler, while
    // showSettings delegates to it for local reads and writes.
    val showSettingsState = remember { mutableStateOf(false) }
    var showSettings by showSettingsState
    var showPrivacySheetView by remember { mutableStateOf(false) }
    val colors = paperColors()
    // Together with projectCountBeforeCreate, this lets the effect near the end open the info
    // editor only after a project created from images has actually reached the list.
    var shouldShowEditAfterCreate by remember { mutableStateOf(false) }
    var projectCountBeforeCreate by remember { mutableStateOf(0) }
    var showImportPicker by remember { mutableStateOf(false) }
    var showTemplatePicker by remember { mutableStateOf(false) }

    // The list size is saved and the flag is set before onCreateProject runs, so the later effect
    // can detect growth. For example, with 3 projects the editor opens once the list holds 4.
    val multiImagePickerLauncher = rememberMultiImagePickerLauncher(
        onResult = { uris ->
            projectCountBeforeCreate = liveNoteModels.size
            shouldShowEditAfterCreate = true
            val projectName = pendingCreateProjectName.ifBlank { newProjectName }
            onCreateProject(projectName, uris)
        }
    )

    // PDF 导入启动器
    val pdfPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri ->
            if (uri != null) {
                // A PDF import does not set shouldShowEditAfterCreate, so no editor opens
                // automatically; a null uri (picker cancelled) does nothing.
                val projectName = pendingCreateProjectName.ifBlank { newPdfProjectName }
                onCreateProjectFromPdf(projectName, uri)
            }
        }
    )

    // 导入 Note（ZIP）启动器
    val importNoteLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri ->
            if (uri != null) {
                // The import is called directly inside the result callback. A null id means it
                // failed; on success the view model is refreshed so the new note appears in
                // liveNoteModels.
                val dataManager = LiveNoteDataManager(LiveNoteApplication.appContext)
                val importedId = dataManager.importNoteFromZip(uri)
                if (importedId != null) {
                    viewModel.refresh()
                    Toast.makeText(LiveNoteApplication.appContext, context.getString(R.string.import_success), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(LiveNoteApplication.appContext, context.getString(R.string.import_failed_format), Toast.LENGTH_SHORT).show()
                }
            }
        }
    )

    // 导出 Note（ZIP）启动器
    var pendingExportProjectId by remember { mutableStateOf<String?>(null) }
    // CreateDocument only hands back the chosen Uri, so the project to export is carried from the
    // menu tap to this callback through pendingExportProjectId.
    val exportNoteLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/zip"),
        onResult = { uri ->
            if (uri != null && pendingExportProjectId != null) {
                val dataManager = LiveNoteDataManager(LiveNoteApplication.appContext)

                // The !! rests on the null check in the enclosing condition.
                val success = dataManager.exportNoteToZip(pendingExportProjectId!!, uri)
                if (success) {
                    Toast.makeText(LiveNoteApplication.appContext, context.getString(R.string.export_success), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(LiveNoteApplication.appContext, context.getString(R.string.export_failed), Toast.LENGTH_SHORT).show()
                }
                // Cleared after every attempt that got a Uri, whether or not the export succeeded.
                pendingExportProjectId = null
            }
        }
    )

    // A snapshot list, so drag moves can change it in place and trigger recomposition without
    // waiting for the caller.
    val projects = remember { mutableStateListOf<LiveNoteModel>() }

    // Rebuilt whenever the incoming list changes, discarding any local drag order; for example,
    // models [A, B, C] become projects [C, B, A].
    LaunchedEffect(liveNoteModels) {
        projects.clear()
        projects.addAll(liveNoteModels.reversed())
    }

    var metaEditProject by remember { mutableStateOf<LiveNoteModel?>(null) }

    val pdfImportState by viewModel.pdfImportState.collectAsState()
    val pdfExportState by viewModel.pdfExportState.collectAsState()

    val gridState = rememberLazyGridState()
    // During a drag only the local list moves; the caller hears about it once, at drag end. For
    // example, dragging C in [C, B, A] to index 2 gives [B, A, C], and onReorder receives [C, A,
    // B].
    val reorderState = rememberReorderableLazyGridState(
        onMove = { from, to ->
            projects.removeAt(from.index).also { moved ->
                projects.add(to.index, moved)
            }
        },
        gridState = gridState,
        onDragEnd = { _, _ ->
            // 列表为倒序显示，回传时恢复原始顺序
            onReorder(projects.reversed().map { it.id })
        }
    )

    val showPrivacyState = remember { mutableStateOf(false) }
    var showPrivacy by showPrivacyState
    // Both sheets skip the half-open state, and hide() suspends until the sheet has animated out,
    // so dismiss handlers launch it on scope and flip the flag afterwards.
    val privacySheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )
    val settingSheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )
    val scope = rememberCoroutineScope()

    // The constant key makes this check run once per entry into composition; a missing preference
    // counts as not agreed.
    LaunchedEffect(key1 = "Privacy") {
        val sharedPref =
            LiveNoteApplication.appContext.getSharedPreferences(LiveNotePreference, Context.MODE_PRIVATE)
        val privacyState = sharedPref?.getBoolean(PrivacyPermissionKey, false) ?: false
        if (privacyState.not()) {
            showPrivacy = true
        }
    }

    // Landscape trims the vertical paddings and spacers below so more of the project grid fits.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // The outer Box layers the main column under the import popup menu, which is anchored
    // bottom-centre 80dp above the edge.
    Box(modifier = Modifier
        .fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .padding(
                start = 5.dp,
                top = if (isLandscape) 0.dp else 16.dp,
                end = 5.dp,
                bottom = if (isLandscape) 6.dp else 16.dp
            )
        ) {
            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp, vertical = 0.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                PaperIconButton(
                    iconRes = R.drawable.new_premium_crown,
                    contentDescription = stringResource(id = R.string.premium),
                    onClick = ShowPremiumAction
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (syncState.isSyncing) {
                        SyncingIndicator()
                    }
                    PaperIconButton(
                        iconRes = if (displayMode == DisplayMode.LIST) R.drawable.book else R.drawable.square_grid_2x2,
                        onClick = onToggleDisplayMode,
                        contentDescription = stringResource(id = R.string.toggle_display_mode)
                    )
                }
            }
            Spacer(modifier = Modifier.height(if (isLandscape) 4.dp else 12.dp))
            // Shown only when the sync state reports conflicts; it displays their count and opens
            // the WebDAV settings on tap.
            if (syncState.conflicts.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 15.dp, vertical = 4.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFFFFF3E0))
                        .clickable(onClick = onOpenWebDavSettings)
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "${syncState.conflicts.size} 个项目存在同步冲突，点击查看",
                        color = Color(0xFFE65100),
                        fontSize = 13.sp
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
            }
            // 使用 weight(1f) 占据主要空间，底部操作区贴近底部。
            Column(modifier = Modifier.weight(1f)) {
                // Gets the local reversed list and reorderState, so drag order shows at once.
                // Delete goes through the confirmation dialog, edit opens the info sheet, and the
                // auto-edit flag is also passed in.
                ProjectCoverModeTransition(
                    projects = projects,
                    displayMode = displayMode,
                    showBackgroundPicker = showBackgroundPicker,
                    reorderState = reorderState,
                    callbacks = ProjectCoverCallbacks(
                        onOpenProject = onOpenProject,
                        onDelete = { pendingDeleteId.value = it },
                        onEditCoverAndTitle = { metaEditProject = it },
                        onExportPdf = { onExportPdf(it) },
                        onExportNote = { projectId ->
                            val project = projects.find { it.id == projectId }
                            if (project != null) {
                                pendingExportProjectId = projectId
                                // The suggested file name is the project name plus ".zip", so
                                // "Trip" becomes "Trip.zip"; an id missing from projects launches
                                // nothing.
                                exportNoteLauncher.launch("${project.name}.zip")
                            }
                        },
                    ),
                    shouldShowEditAfterCreate,
                    modifier = Modifier.fillMaxSize(),
                )
            }

            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp)
                .padding(vertical = if (isLandscape) 2.dp else 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
                ) {
                PaperIconButton(
                    iconRes = R.drawable.gearshape,
                    onClick = {
                        showSettings = true
                    },
                    contentDescription = stringResource(id = R.string.settings)
                )

                // The create button does not create a project itself; it opens the import popup
                // menu, whose entries pick images, a PDF or a built-in template.
                Box(modifier = Modifier
                    .paperShadow(8.dp, PaperShapes.capsule)
                    .clip(shape = PaperShapes.capsule)
                    .background(Color.White)
                    .clickable {
                        showImportPicker = true
                    }
                    .padding(horizontal = 24.dp, vertical = if (isLandscape) 6.dp else 10.dp),
                    contentAlignment = Alignment.TopStart) {

                    Text(
                        stringResource(id = R.string.create_new),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color(0xFF2C2C2C)
                    )
                }


                PaperIconButton(
                    iconRes = R.drawable.paintpalette,
                    onClick = {
                        onShowBackgroundPicker()
                    },
                    contentDescription = stringResource(id = R.string.background_settings)
                )

            }
        }

        PopupMenu(
            showImportPicker,
            { showImportPicker = false },
            listOf(
                PopupMenuItem(
                    Icons.Default.Image,
                    stringResource(id = R.string.import_images),
                    { multiImagePickerLauncher() }
                ),
                PopupMenuItem(
                    painterResource(id = android.R.drawable.ic_menu_report_image),
                    stringResource(id = R.string.import_pdf),
                    { pdfPickerLauncher.launch(arrayOf("application/pdf")) }
                ),
                PopupMenuItem(
                    painterResource(id = android.R.drawable.ic_menu_report_image),
                    stringResource(id = R.string.import_builtin_template),
                    { showTemplatePicker = true }
                ),
            ),
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 80.dp)
        )
    }

    PayAllInOneView()

    // PDF 导入进度
    if (pdfImportState is PdfImportState.InProgress) {
        // pdfImportState is a delegated property, so Kotlin cannot smart-cast it after the is
        // check; the explicit cast is needed.
        val s = pdfImportState as PdfImportState.InProgress
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.35f)),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(FixedPanelColors.background)
                    .padding(horizontal = 20.dp, vertical = 12.dp)
            ) {
                FixedPanelTheme {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp))
                        Spacer(modifier = Modifier.width(12.dp))
                        Text(
                            stringResource(id = R.string.importing_pdf, s.current, s.total),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }
    }

    // PDF 导出进度
    if (pdfExportState is PdfExportState.InProgress) {
        // Same overlay as for import, driven by the export state; the cast is needed for the same
        // smart-cast reason.
        val s = pdfExportState as PdfExportState.InProgress
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.35f)),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(FixedPanelColors.background)
                    .padding(horizontal = 20.dp, vertical = 12.dp)
            ) {
                FixedPanelTheme {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp))
                        Spacer(modifier = Modifier.width(12.dp))
                        Text(
                            stringResource(id = R.string.exporting_pdf, s.current, s.total),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }
    }

    // 导出完成或失败后稍等再重置状态
    LaunchedEffect(pdfExportState) {
        // Done and Error both stay visible for 2 seconds before being reset. Because the effect is
        // keyed on the state, a new state arriving during the delay cancels the pending reset.
        when (pdfExportState) {
            is PdfExportState.Done -> {
                delay(2000)
                viewModel.resetPdfExportState()
            }
            is PdfExportState.Error -> {
                delay(2000)
                viewModel.resetPdfExportState()
            }
            else -> {}
        }
    }

    if (pendingDeleteId.value != null) {
        // Confirm passes the stored id to onDeleteProject and then clears it; dismiss or cancel
        // only clears it, leaving the project intact.
        AlertDialog(
            onDismissRequest = { pendingDeleteId.value = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingDeleteId.value?.let { onDeleteProject(it) }
                    pendingDeleteId.value = null
                }) {
                    Text("删除")
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDeleteId.value = null }) {
                    Text("取消")
                }
            },
            title = { Text("删除项目") },
            text = { Text("确定要删除这个项目吗？") },
            containerColor = FixedPanelColors.background,
            titleContentColor = FixedPanelColors.textPrimary,
            textContentColor = FixedPanelColors.textPrimary,
        )
    }

    if (showSettings) {
        // The sheet has a transparent container, no drag handle and zero insets, so the inner Box
        // applies systemBarsPadding itself. The handler gets the sheet state and the flag's state
        // object so it can close the sheet from inside SettingsPage.
        ModalBottomSheet(
            onDismissRequest = {
                scope.launch {
                    settingSheetState.hide()
                    showSettings = false
                }
            },
            modifier = Modifier.padding(horizontal = 10.dp),
            sheetState = settingSheetState,
            containerColor = Color.Transparent,
            dragHandle = {},
            contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
        ) {
            Box(
                modifier = Modifier
                    .systemBarsPadding()
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                SettingsPage(
                    action = SettingActionHandler(
                        importNoteLauncher,
                        scope,
                        onOpenWebDavSettings,
                        context,
                        settingSheetState,
                        showSettingsState,
                    )
                )
            }
        }
    }

    if (showPrivacy) {
        // Built like the settings sheet. Its handler gets privacySheetState and showPrivacyState
        // so agreeing can hide the sheet and clear the flag.
        ModalBottomSheet(
            onDismissRequest = {
                scope.launch {
                    privacySheetState.hide()
                    showPrivacy = false
                }
            },
            modifier = Modifier.padding(horizontal = 10.dp),
            sheetState = privacySheetState,
            containerColor = Color.Transparent,
            dragHandle = {},
            contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
        ) {
            Box(
                modifier = Modifier
                    .systemBarsPadding()
                    .fillMaxWidth()
                    .padding(bottom = 16.dp)
                    .padding(horizontal = 12.dp)
                    .NoEffectClick { showPrivacy = true },
                contentAlignment = Alignment.Center
            ) {
                Box(
                    modifier = Modifier.widthIn(max = 360.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Agree stores the confirmation and hides the sheet; the two links open
                    // their documents.
                    PrivacyAndPermissionScreen(
                        PrivacyAgreementHandler(scope, privacySheetState, showPrivacyState)
                    )
                }
            }
        }
    }

    // 新建项目后自动打开第一个项目的信息编辑
    LaunchedEffect(shouldShowEditAfterCreate, projects.size) {
        // Since the list is reversed, firstOrNull is the last element of liveNoteModels. The flag
        // is cleared here, so the sheet opens once per image import, and only after the list holds
        // the new project.
        if (shouldShowEditAfterCreate && projects.size > projectCountBeforeCreate) {
            metaEditProject = projects.firstOrNull()
            shouldShowEditAfterCreate = false
        }
    }

    // Handles a request from the caller to open the editor. If no project has that id,
    // metaEditProject becomes null, and the request is still reported as consumed.
    LaunchedEffect(openMetaEditProjectId, projects) {
        val projectId = openMetaEditProjectId ?: return@LaunchedEffect
        metaEditProject = projects.find { it.id == projectId }
        onOpenMetaEditConsumed()
    }

    // The sheet stays open while a project is selected. The first callback clears the selection,
    // closing the sheet; the second saves the edited model through the view model and keeps it
    // selected, so the open sheet shows the saved values.
    metaEditProject?.let { project ->
        EditProjectMetaBottomSheet(
            project,
            { metaEditProject = null },
            {
                viewModel.updateProject(it)
                metaEditProject = it
            }
        )
    }

    // A chosen template is copied out of the assets and then follows the same path as a
    // user-picked PDF, titled with its localized name; if the copy fails, nothing is created.
    TemplatePicker(
        showTemplatePicker,
        { showTemplatePicker = false },
        { templateName ->
            val appContext = LiveNoteApplication.appContext
            val uri = getAssetPdfUri(appContext, templateName)
            if (uri != null) {
                onCreateProjectFromPdf(templateDisplayName(appContext, templateName), uri)
            }
        }
    )
}


@Composable
private fun SyncingIndicator() {
    // Rotates linearly from 0 to 360 degrees over 1000 ms and restarts, giving one steady full
    // turn per second while syncing.
    val infiniteTransition = rememberInfiniteTransition(label = "sync")
    val rotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "syncRotation"
    )
    
    androidx.compose.material3.Icon(
        imageVector = Icons.Default.Sync,
        contentDescription = stringResource(R.string.syncing),
        modifier = Modifier
            .size(24.dp)
            .rotate(rotation),
        tint = MaterialTheme.colorScheme.primary
    )
}

/**
 * Known template keys map to localized titles, for example "WeeklyPlog" to the template_weekly
 * string; any other key, such as "Foo", is returned unchanged.
 */
private fun templateDisplayName(context: Context, templateName: String): String {
    return when (templateName) {
        "Planner_H" -> context.getString(R.string.template_planner_h)
        "Planner_V" -> context.getString(R.string.template_planner_v)
        "MonthlyPlog-Black" -> context.getString(R.string.template_monthly_black)
        "MonthlyPlog-Paper" -> context.getString(R.string.template_monthly_paper)
        "MonthlyPlog-White" -> context.getString(R.string.template_monthly_white)
        "MonthlyPlog-Gray" -> context.getString(R.string.template_monthly_gray)
        "WeeklyPlog" -> context.getString(R.string.template_weekly)
        else -> templateName
    }
}

/**
 * Opens the asset named fileName plus ".pdf" and copies it to cacheDir/templates under the same
 * name, returning a file Uri to that copy. A missing asset or an IO error prints the stack trace
 * and returns null.
 */
private fun getAssetPdfUri(context: Context, fileName: String): Uri? {
    try {
        val assetManager = context.assets
        val inputStream = assetManager.open("$fileName.pdf")
        // 创建一个临时文件来存储asset中的PDF
        val templatesDir = File(context.cacheDir, "templates")
        if (!templatesDir.exists()) {
            // mkdirs also creates any missing parent directories.
            templatesDir.mkdirs()
        }
        val outputFile = File(templatesDir, "$fileName.pdf")
        // use closes both streams even if the copy throws; FileOutputStream truncates, so an
        // earlier copy of the same template is overwritten.
        inputStream.use {
            val outputStream = FileOutputStream(outputFile)

            outputStream.use { output ->
                inputStream.copyTo(output)
            }
        }
        
        // 返回临时文件的Uri
        return Uri.fromFile(outputFile)
    } catch (e: Exception) {
        e.printStackTrace()
        return null
    }
}
