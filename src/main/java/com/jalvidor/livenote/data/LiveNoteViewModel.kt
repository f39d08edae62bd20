/*
 * Backs the project screens with a ViewModel that mirrors the repository's project list into a
 * StateFlow and keeps view settings, import and export progress, and sync status as further flows.
 * Each mutating call runs the repository work in viewModelScope and then calls refresh, which
 * reloads the whole list through loadDatas, so the UI sees a change only after that reload.
 * Background color and page-flip mode are read from SharedPreferences at construction and written
 * back by their setters. A finished sync reported by SyncStatusHub triggers the same refresh. The
 * two top-level helpers convert colors to and from the hex strings stored in preferences.
 */
package com.jalvidor.livenote.data

import androidx.compose.ui.graphics.Color
import kotlin.ranges.coerceIn
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalvidor.livenote.R
import com.jalvidor.livenote.editElement.EditableElement
import com.jalvidor.livenote.editElement.Stroke
import com.jalvidor.livenote.sync.SyncEngine
import com.jalvidor.livenote.sync.SyncMode
import com.jalvidor.livenote.sync.SyncPhase
import com.jalvidor.livenote.sync.SyncScheduler
import com.jalvidor.livenote.sync.SyncState
import com.jalvidor.livenote.sync.SyncStatusHub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 将 Compose Color 转换为十六进制颜色值
 */
private fun Color.toColorHex(): String {
    // Alpha is dropped; each channel is scaled from 0..1 to 0..255 and clamped, so the result is
    // always #RRGGBB in upper-case hex. Example: red 0.5 gives 127.5, truncated to 127, written
    // 7F.
    val r = (this.red * 255).toInt().coerceIn(0, 255)
    val g = (this.green * 255).toInt().coerceIn(0, 255)
    val b = (this.blue * 255).toInt().coerceIn(0, 255)
    return String.format("#%02X%02X%02X", r, g, b)
}

/**
 * 将十六进制颜色字符串转换为 Compose Color，解析失败时返回白色
 */
internal fun parseColorHex(hex: String): Color {
    return try {
        // parseColor throws on an unknown or malformed string, and the catch turns that into
        // white; only the low 24 bits are read, so any alpha in the input is ignored.
        val colorInt = android.graphics.Color.parseColor(hex)
        Color(
            red = ((colorInt shr 16) and 0xFF) / 255f,
            green = ((colorInt shr 8) and 0xFF) / 255f,
            blue = (colorInt and 0xFF) / 255f
        )
    } catch (e: Exception) {
        Color.White
    }
}

/**
 * 项目状态管理 ViewModel
 * 使用 StateFlow 管理项目数据和显示模式
 */
class LiveNoteViewModel(private val context: Context) : ViewModel() {

    /**
     * Every persistence call goes through this data manager, and internal visibility lets the
     * module's other code reach it directly.
     */
    internal val repository = LiveNoteDataManager(context)
    /**
     * Private preferences file holding bg_color, page_flip_mode, the older flip keys and the spine
     * hint flags.
     */
    private val prefs = context.getSharedPreferences("live_note_prefs", Context.MODE_PRIVATE)

    private val _projects = MutableStateFlow<List<LiveNoteModel>>(emptyList())
    val projects: StateFlow<List<LiveNoteModel>> = _projects.asStateFlow()

    private val _displayMode = MutableStateFlow(DisplayMode.HORIZONTAL)
    val displayMode: StateFlow<DisplayMode> = _displayMode.asStateFlow()

    /**
     * Null means no background color is chosen; setBackgroundColor removes the stored key in that
     * case.
     */
    private val _backgroundColor = MutableStateFlow<Color?>(Color(0xFFF5F3EE))
    val backgroundColor: StateFlow<Color?> = _backgroundColor.asStateFlow()

    private val _pageFlipMode = MutableStateFlow(PageFlipMode.DEFAULT)
    val pageFlipMode: StateFlow<PageFlipMode> = _pageFlipMode.asStateFlow()

    /**
     * Both PDF state flows expose their mutable form as internal, so module code can write them as
     * well as read them.
     */
    internal val _pdfImportState = MutableStateFlow<PdfImportState>(PdfImportState.Idle)
    val pdfImportState: StateFlow<PdfImportState> = _pdfImportState.asStateFlow()

    internal val _pdfExportState = MutableStateFlow<PdfExportState>(PdfExportState.Idle)
    val pdfExportState: StateFlow<PdfExportState> = _pdfExportState.asStateFlow()

    /** 与 [SyncStatusHub] 同源 */
    val syncState: StateFlow<SyncState> = SyncStatusHub.state

    /**
     * 书脊横屏提示按模式存于 SharedPreferences「spine_landscape_hint_dismissed_*」；
     * 关闭提示时自增，供界面刷新提示显隐。
     */
    private val _spineHintDismissRevision = MutableStateFlow(0)
    val spineHintDismissRevision: StateFlow<Int> = _spineHintDismissRevision.asStateFlow()

    init {
        SyncStatusHub.init(context)
        refresh()
        SyncScheduler.schedulePeriodicSync(context)
        // wasSyncing remembers the previous emission, so refresh runs only on a change from
        // syncing to not syncing with phase DONE; a state that is already idle at DONE when
        // collection starts does not reload.
        viewModelScope.launch {
            var wasSyncing = false
            SyncStatusHub.state.collect { s ->
                if (wasSyncing && !s.isSyncing && s.progress.phase == SyncPhase.DONE) {
                    refresh()
                }
                wasSyncing = s.isSyncing
            }
        }
        // An empty stored string is treated like a missing one and leaves the default color; a
        // string that fails to parse becomes white via parseColorHex.
        prefs.getString("bg_color", null)
            ?.takeIf { it.isNotEmpty() }
            ?.let { raw -> _backgroundColor.value = parseColorHex(raw) }
        // A stored name that is not a PageFlipMode falls back to DEFAULT; only when the key is
        // missing or empty does the run block derive the mode from the older flip_style and
        // flip_degree_mode keys.
        prefs.getString("page_flip_mode", null)
            ?.takeIf { it.isNotEmpty() }
            ?.let { name ->
                _pageFlipMode.value = runCatching { PageFlipMode.valueOf(name) }.getOrDefault(PageFlipMode.DEFAULT)
            }
            ?: run {
                val legacyStyle = prefs.getString("flip_style", null)
                    ?.let { runCatching { PageFlipStyle.valueOf(it) }.getOrNull() }
                    ?: PageFlipStyle.BookCurl
                // Only the stored value Browse maps to 180 degrees and anything else, including
                // absence, maps to 145, so with no older settings at all the result is Standard.
                // The derived mode is held in memory only until setPageFlipMode stores
                // page_flip_mode.
                val legacyDegree = when (prefs.getString("flip_degree_mode", null)) {
                    "Browse" -> 180f
                    else -> 145f
                }
                _pageFlipMode.value = PageFlipMode.fromLegacy(legacyStyle, legacyDegree)
            }
    }

    /**
     * 切换显示模式（列表 ↔ 横向）
     */
    fun toggleDisplayMode() {
        // Any mode other than LIST switches to LIST.
        _displayMode.value = if (_displayMode.value == DisplayMode.LIST) {
            DisplayMode.HORIZONTAL
        } else {
            DisplayMode.LIST
        }
    }

    /**
     * 设置显示模式
     */
    fun setDisplayMode(mode: DisplayMode) {
        _displayMode.value = mode
    }

    fun setBackgroundColor(color: Color?) {
        _backgroundColor.value = color
        // Removing the key means the next launch starts from the initial default color rather than
        // from null.
        if (color == null) {
            prefs.edit().remove("bg_color").apply()
        } else {
            prefs.edit().putString("bg_color", color.toColorHex()).apply()
        }
    }

    fun setPageFlipMode(mode: PageFlipMode) {
        _pageFlipMode.value = mode
        prefs.edit().putString("page_flip_mode", mode.name).apply()
    }

    fun isSpineLandscapeHintDismissed(mode: PageFlipMode): Boolean {
        // Modes without a key, which here is every mode other than the two Gorgeous ones, report
        // the hint as already dismissed, so it is never shown for them.
        val key = spineLandscapeHintPrefKey(mode) ?: return true
        return prefs.getBoolean(key, false)
    }

    /** 对指定模式关闭书脊横屏提示，并通知界面刷新提示显隐。 */
    fun dismissSpineLandscapeHint(mode: PageFlipMode) {
        val key = spineLandscapeHintPrefKey(mode) ?: return
        // Returning early when already dismissed keeps the revision counter from rising on repeat
        // calls.
        if (prefs.getBoolean(key, false)) return
        prefs.edit().putBoolean(key, true).apply()
        _spineHintDismissRevision.value++
    }

    private fun spineLandscapeHintPrefKey(mode: PageFlipMode): String? = when (mode) {
        PageFlipMode.Gorgeous3D -> "spine_landscape_hint_dismissed_gorgeous_3d"
        PageFlipMode.GorgeousBrowse -> "spine_landscape_hint_dismissed_gorgeous_browse"
        else -> null
    }

    /**
     * 刷新项目列表
     */
    fun refresh() {
        viewModelScope.launch {
            // Each call starts a separate coroutine and replaces the whole list with what
            // loadDatas returns.
            _projects.value = repository.loadDatas()
        }
    }

    /**
     * 创建新项目
     */
    fun createProject(name: String, photoUris: List<Uri>) {
        viewModelScope.launch {
            // The reload follows the repository call in the same coroutine; the other mutating
            // methods below use the same order.
            repository.createProject(name, photoUris)
            refresh()
        }
    }

    fun createProjectFromPdf(name: String, pdfUri: Uri) {
        viewModelScope.launch {
            _pdfImportState.value = PdfImportState.InProgress(0, 0, name)
            // The import runs on Dispatchers.Default and its progress callback writes the state
            // flow from there; the state starts at InProgress(0, 0) before any page count is
            // known.
            val model = withContext(Dispatchers.Default) {
                repository.createProjectFromPdf(name, pdfUri) { current, total ->
                    _pdfImportState.value = PdfImportState.InProgress(current, total, name)
                }
            }
            // A null model means the import failed and is reported with the localized
            // import_failed string; refresh is started before Done is set.
            if (model != null) {
                refresh()
                _pdfImportState.value = PdfImportState.Done(model.id)
            } else {
                _pdfImportState.value = PdfImportState.Error(context.getString(R.string.import_failed))
            }
        }
    }

    fun resetPdfImportState() {
        _pdfImportState.value = PdfImportState.Idle
    }

    fun exportProjectToPdf(projectId: String) {
        // Looks only in the cached list, so a project that no refresh has loaded yet is reported
        // as missing without asking the repository.
        val project = _projects.value.firstOrNull { it.id == projectId }
        if (project == null) {
            _pdfExportState.value = PdfExportState.Error("项目不存在")
            return
        }
        viewModelScope.launch {
            _pdfExportState.value =
                PdfExportState.InProgress(0, project.photoFiles.size + 1, project.name)
            val file = withContext(Dispatchers.Default) {
                repository.exportProjectToPdf(projectId) { current, total ->
                    _pdfExportState.value = PdfExportState.InProgress(current, total, project.name)
                }
            }
            if (file != null) {
                // The file is handed to sharePdfFile before the state moves to Done.
                repository.sharePdfFile(file)
                _pdfExportState.value = PdfExportState.Done(file)
            } else {
                _pdfExportState.value = PdfExportState.Error("导出失败")
            }
        }
    }

    fun resetPdfExportState() {
        _pdfExportState.value = PdfExportState.Idle
    }

    /**
     * 删除项目
     */
    fun deleteProject(projectId: String) {
        viewModelScope.launch {
            repository.deleteProject(projectId)
            refresh()
        }
    }

    /**
     * 重排序项目顺序
     */
    fun reorderProjects(newOrderIds: List<String>) {
        viewModelScope.launch {
            repository.reorderProjects(newOrderIds)
            refresh()
        }
    }

    /**
     * 删除项目中的单张照片
     */
    fun deletePhoto(projectId: String, photoFileName: String) {
        viewModelScope.launch {
            repository.deletePhoto(projectId, photoFileName)
            refresh()
        }
    }

    /**
     * 保存项目中照片的新顺序
     */
    fun reorderPhotos(projectId: String, newPhotoOrder: List<String>) {
        viewModelScope.launch {
            repository.reorderPhotos(projectId, newPhotoOrder)
            refresh()
        }
    }

    /**
     * 向已有项目追加照片
     * @param projectId 项目 ID
     * @param photoUris 要添加的照片 URI 列表
     * @return 新增照片的文件名列表
     */
    fun addPhotos(projectId: String, photoUris: List<Uri>): List<String> {
        // Runs on the calling thread and does not call refresh, so projects keeps the old photo
        // list until some later refresh.
        return repository.addPhotos(projectId, photoUris)
    }

    /**
     * 获取指定项目
     */
    fun getProject(projectId: String): LiveNoteModel? {
        // Reads the cached list, so it returns null until a refresh has loaded the project.
        return _projects.value.firstOrNull { it.id == projectId }
    }

    /**
     * 更新项目
     */
    fun updateProject(project: LiveNoteModel) {
        viewModelScope.launch {
            repository.updateProject(project)
            refresh()
        }
    }

    /**
     * 单独更新编辑数据；refreshUi 为 false 时不刷新项目列表
     */
    fun updateProjectEditData(
        projectId: String,
        photoFileName: String,
        editElements: List<EditableElement>,
        strokes: List<Stroke>,
        strokeLayer: StrokeLayer? = null,
        refreshUi: Boolean = true
    ) {
        viewModelScope.launch {
            // With refreshUi false the repository is updated but projects keeps the earlier edit
            // data until the next refresh.
            repository.updateProjectEditData(projectId, photoFileName, editElements, strokes, strokeLayer)
            if (refreshUi) refresh()
        }
    }

    /**
     * 更新项目的默认文本样式
     */
    fun updateDefaultTextStyle(projectId: String, textStyle: TextStyle) {
        viewModelScope.launch {
            Log.d("TextStyle", "Updating default style for project: $projectId, style: $textStyle")
            // 获取项目并更新
            val projects = repository.loadDatas().toMutableList()
            val index = projects.indexOfFirst { it.id == projectId }
            Log.d("TextStyle", "Found project at index: $index, total projects: ${projects.size}")
            if (index >= 0) {
                val project = projects[index]
                val updatedProject = project.copy(defaultTextStyle = textStyle).touchUpdated()
                projects[index] = updatedProject
                Log.d("TextStyle", "Updated project defaultTextStyle: ${updatedProject.defaultTextStyle}")
                repository.saveToDisk(projects)
                refresh()
                Log.d("TextStyle", "Saved and refreshed")
            }
        }
    }

    /**
     * 调度一次从云端拉取
     */
    fun pullOnResume() {
        SyncScheduler.schedulePull(context)
    }

    /**
     * 手动触发 [SyncEngine]；若已在同步中则忽略以免重复
     */
    fun syncNow(mode: SyncMode) {
        if (syncState.value.isSyncing) return
        viewModelScope.launch {
            val engine = SyncEngine(context)
            // Each call builds a new engine and runs the sync on Dispatchers.IO; the list is
            // reloaded only when the result reports success, so a failed sync leaves projects as
            // it was.
            val result = withContext(Dispatchers.IO) { engine.sync(mode) }
            if (result.success) refresh()
        }
    }

    /**
     * 测试 WebDAV 连接
     */
    suspend fun testWebDavConnection(): Result<Unit> = withContext(Dispatchers.IO) {
        // A new engine is built for each test, and the call runs on Dispatchers.IO, so callers can
        // suspend on it from the main thread.
        SyncEngine(context).testConnection()
    }
}
