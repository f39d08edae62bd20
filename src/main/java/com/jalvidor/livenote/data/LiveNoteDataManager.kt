/*
 * Manages note projects on the device. Each project is a LiveNoteModel in a list read and written
 * through ProjectStorage, and its image files sit in the directory returned by projectDir. Every
 * mutating method follows the same cycle: loadDatas reads and migrates the whole list, the method
 * edits a copy, and saveToDisk writes the whole list back and schedules a sync push. Project and
 * photo deletions are recorded in SyncTombstoneStore before files go away. Projects come from
 * picked images or rendered PDF pages, and they leave as a redrawn PDF or as a zip that importZip
 * can read back.
 */
package com.jalvidor.livenote.data

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.style.TextAlign
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import com.google.gson.Gson
import com.jalvidor.livenote.R
import com.jalvidor.livenote.component.HardCoverThemes
import com.jalvidor.livenote.editElement.EditableElement
import com.jalvidor.livenote.editElement.ElementType
import com.jalvidor.livenote.editElement.Stroke
import com.jalvidor.livenote.handwriting.StrokeOverlayStore
import com.jalvidor.livenote.handwriting.StrokeRenderer
import com.jalvidor.livenote.sync.SyncScheduler
import com.jalvidor.livenote.sync.SyncTombstoneStore
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Keeps only the Context for file, content resolver and resource access; no project list is
 * cached, so every public call starts from what loadDatas reads at that moment.
 */
class LiveNoteDataManager(private val context: Context) {

    /**
     * The same Gson instance writes the manifest and project JSON during zip export and parses
     * project JSON during zip import, so both sides share its type adapters.
     */
    private val gson: Gson = LiveNoteGson.create()
    private val projectsFile = File(context.filesDir, "projects.json")
    /**
     * 加载所有项目数据
     * @return 所有项目的列表
     */
    fun loadDatas(): List<LiveNoteModel> {
        // Any failure while loading or migrating is logged and becomes an empty list, so callers
        // cannot tell a read error from having no projects at all.
        return try {
            val list = ProjectStorage.loadAll(context, gson)
            Log.d("LoadDatas", "Loaded ${list.size} projects")

            // 迁移：将绝对路径转换为文件名（兼容旧数据）
            val migratedList = list.map { project ->
                migrateProjectContentToFileName(project)
            }

            // 如果任何项目被迁移了，保存更新后的数据（已触发 schedulePush）
            if (migratedList != list) {
                // The comparison is structural equality of the models.
                // migrateProjectContentToFileName returns the very same project when nothing
                // changed, so a save, and with it a sync push, happens only when at least one
                // image path was rewritten. Because nearly every method here begins with
                // loadDatas, this write can happen as a side effect of any of them.
                Log.d("LoadDatas", "Migrated projects, saving updated data")
                saveToDisk(migratedList)
            }

            // 打印每个项目的 defaultTextStyle 以便调试
            migratedList.forEach { project ->
                Log.d("LoadDatas", "Project ${project.id}: defaultTextStyle = ${project.defaultTextStyle}")
            }

            migratedList
        } catch (e: Exception) {
            Log.e("LoadDatas", "Failed to load: ${e.message}", e)
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * 将绝对路径或 URI 转换为文件名，并确保文件在项目目录中
     * @param content 可能是文件名、绝对路径或 URI
     * @param projectDir 项目目录
     * @return 文件名
     */
    private fun convertContentToFileName(content: String, projectDir: File): String {
        return when {
            // 绝对路径（旧数据）
            content.startsWith("/") -> {
                val sourceFile = File(content)
                val fileName = sourceFile.name
                val targetFile = File(projectDir, fileName)

                // 如果文件不在项目目录，尝试复制
                if (!sourceFile.absolutePath.startsWith(projectDir.absolutePath)) {
                    // A copy is skipped when a target of that name already exists, so two sources
                    // sharing a file name both end up pointing at the first one copied; a copy
                    // failure is only logged and the name is still returned.
                    if (sourceFile.exists() && !targetFile.exists()) {
                        try {
                            sourceFile.copyTo(targetFile)
                        } catch (e: Exception) {
                            android.util.Log.w("ConvertContent", "Failed to copy file: ${sourceFile.name}", e)
                        }
                    }
                }

                fileName
            }

            // file:// URI（旧数据），无法解析路径时直接按原字符串处理
            content.startsWith("file://") -> {
                // When Uri.parse yields no path, the raw string itself is treated as a path, so
                // the result is whatever follows its last slash.
                val sourceFile = File(Uri.parse(content).path ?: content)
                val fileName = sourceFile.name
                val targetFile = File(projectDir, fileName)

                // 如果文件不在项目目录，尝试复制
                if (!sourceFile.absolutePath.startsWith(projectDir.absolutePath)) {
                    if (sourceFile.exists() && !targetFile.exists()) {
                        try {
                            sourceFile.copyTo(targetFile)
                        } catch (e: Exception) {
                            android.util.Log.w("ConvertContent", "Failed to copy file: ${sourceFile.name}", e)
                        }
                    }
                }

                fileName
            }

            // content:// URI（旧数据）
            content.startsWith("content://") -> {
                // 尝试从 URI 中获取文件名
                val fileName = try {
                    val uri = Uri.parse(content)
                    // The last path segment of the URI is taken as the name; a URI with no
                    // segments or a parse failure falls back to migrated_<currentTimeMillis>.jpg.
                    uri.pathSegments.lastOrNull() ?: "migrated_${System.currentTimeMillis()}.jpg"
                } catch (e: Exception) {
                    "migrated_${System.currentTimeMillis()}.jpg"
                }

                // 检查文件是否已存在于项目目录
                val targetFile = File(projectDir, fileName)
                // The content URI is never opened. Its name is adopted only when a file of that
                // name already sits in projectDir; otherwise the original URI string is returned,
                // the element counts as unchanged, and it is retried on every load.
                if (targetFile.exists()) {
                    fileName
                } else {
                    // 文件不存在，保留原始值
                    content
                }
            }

            // 包含路径分隔符的字符串（如 projects/xxx/yyy.jpg）
            content.contains("/") && !content.startsWith("res://") -> {
                // A relative path such as projects/p1/img.jpg reduces to img.jpg without checking
                // that the file exists in projectDir.
                File(content).name
            }

            // 纯文件名（已迁移）或 res:// 资源类型
            else -> content
        }
    }

    /**
     * 迁移项目中的所有 IMAGE 类型元素，将 content 从绝对路径转换为文件名
     */
    private fun migrateProjectContentToFileName(project: LiveNoteModel): LiveNoteModel {
        val projectDir = projectDir(context, project.id)
        // Set only when a converted value differs from the stored one, which decides whether the
        // caller gets a new project or the original instance back.
        var needsMigration = false

        val migratedPhotos = project.photos.map { photo ->
            val migratedElements = photo.editElements.map { element ->
                if (element.type == ElementType.IMAGE &&
                    !element.content.startsWith("res://") &&
                    (element.content.startsWith("/") ||
                    element.content.startsWith("file://") ||
                    element.content.startsWith("content://") ||
                    element.content.contains("/"))  // 包含路径分隔符（旧数据）
                ) {
                    val fileName = convertContentToFileName(element.content, projectDir)
                    if (fileName != element.content) {
                        needsMigration = true
                        element.copy(content = fileName)
                    } else {
                        element
                    }
                } else {
                    element
                }
            }
            // Each photo is copied even when none of its elements changed; these copies are used
            // only if needsMigration ends up true.
            photo.copy(editElements = migratedElements)
        }

        return if (needsMigration) {
            project.copy(photos = migratedPhotos)
        } else {
            project
        }
    }

    /**
     * Renders every page into a PNG named page_N.png (N counts from 1) in a new project directory,
     * then appends the project to the stored list. Returns null when the descriptor cannot be
     * opened, the document reports no pages, or any page throws. onProgress receives (pagesDone,
     * pageCount) after each page.
     */
    fun createProjectFromPdf(
        name: String,
        pdfUri: Uri,
        onProgress: ((current: Int, total: Int) -> Unit)? = null
    ): LiveNoteModel? {
        val projectId = UUID.randomUUID().toString()
        val projectDir = projectDir(context, projectId).also { it.mkdirs() }
        val photos = mutableListOf<PhotoItem>()

        // Counts how many pages share each exact width-height pair, so the most frequent page size
        // can become the project's size and aspect ratio.
        val pixelSizeCount = mutableMapOf<Pair<Int, Int>, Int>()
        var horizontalCount = 0
        var verticalCount = 0

        var renderer: PdfRenderer? = null
        var fd: ParcelFileDescriptor? = null

        try {
            // Returning from inside the try still runs the finally block, so whatever was opened
            // gets closed.
            fd = context.contentResolver.openFileDescriptor(pdfUri, "r") ?: return null
            renderer = PdfRenderer(fd)
            val pageCount = renderer.pageCount
            if (pageCount <= 0) return null

            for (pageIndex in 0 until pageCount) {
                renderer.openPage(pageIndex).use { page ->
                    val pw = page.width
                    val ph = page.height
                    // Only pages with positive dimensions feed the orientation and size
                    // statistics; a square page counts as vertical because the ratio must be
                    // strictly above 1.
                    if (pw > 0 && ph > 0) {
                        if (pw.toFloat() / ph > 1f) horizontalCount++ else verticalCount++
                        val key = Pair(pw, ph)
                        pixelSizeCount[key] = (pixelSizeCount[key] ?: 0) + 1
                    }

                    // Pages are rendered at twice the size PdfRenderer reports. A 595x842 page
                    // gives a 1190x1684 bitmap, and the matrix scales the drawing to fill it.
                    val scale = 2
                    val bitmap = Bitmap.createBitmap(
                        pw * scale,
                        ph * scale,
                        Bitmap.Config.ARGB_8888
                    )
                    val matrix = Matrix().apply { postScale(scale.toFloat(), scale.toFloat()) }
                    // The bitmap is freshly created, so any area the page does not paint stays
                    // transparent in the saved PNG.
                    page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

                    val photoFileName = "page_${pageIndex + 1}.png"
                    val photoFile = File(projectDir, photoFileName)
                    FileOutputStream(photoFile).use { out ->
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                    }
                    // Recycling right after compressing frees each page's pixels before the next
                    // page is rendered, which keeps memory flat for long documents.
                    bitmap.recycle()

                    photos.add(PhotoItem(fileName = photoFileName, editElements = emptyList()))
                }
                // Reported after the page's use block has closed it, so the callback never runs
                // while a page is open.
                onProgress?.invoke(pageIndex + 1, pageCount)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            // The renderer is closed before the descriptor it reads from, and close failures are
            // swallowed so they cannot replace the method's result.
            try { renderer?.close() } catch (_: Exception) {}
            try { fd?.close() } catch (_: Exception) {}
        }

        // Ties, including the case where no page had a usable size, resolve to HORIZONTAL.
        val orientation = if (horizontalCount >= verticalCount) Orientation.HORIZONTAL else Orientation.VERTICAL
        // maxByOrNull keeps the first entry with the highest count, and mutableMapOf keeps
        // insertion order, so ties go to the size seen first. A 595x842 page gives an aspect ratio
        // of about 0.707. The stored size is in the page's own units, not the doubled bitmap
        // pixels. With no usable page, the ratio is 0f and the size is 0x0.
        val maxPixelSize = pixelSizeCount.maxByOrNull { it.value }?.key
        val aspectRatio = maxPixelSize?.let { it.first / it.second.toFloat() } ?: 0f
        val editableSize = maxPixelSize?.let { Size(it.first, it.second) } ?: Size(0, 0)

        val project = LiveNoteModel(
            id = projectId,
            name = name,
            photos = photos,
            coverFile = HardCoverThemes.ramdomCover(),
            orientation = orientation,
            aspectRatio = aspectRatio,
            size = editableSize
        )

        // The list is reloaded after rendering, and the new project is appended at the end.
        val current = loadDatas().toMutableList()
        current.add(project)
        saveToDisk(current)
        return project
    }

    /**
     * Only IOException is caught and reported as false; any other exception from
     * ProjectStorage.saveAll propagates to the caller. The sync push is scheduled only after
     * saveAll returns normally.
     */
    fun saveToDisk(liveNoteModels: List<LiveNoteModel>): Boolean {
        try {
            android.util.Log.d("SaveToDisk", "Saving ${liveNoteModels.size} projects")
            liveNoteModels.forEach { project ->
                android.util.Log.d("SaveToDisk", "Project ${project.id}: defaultTextStyle = ${project.defaultTextStyle}")
            }
            ProjectStorage.saveAll(context, gson, liveNoteModels)
            SyncScheduler.schedulePush(context)
            return true
        } catch (e: IOException) {
            android.util.Log.e("SaveToDisk", "Failed to save: ${e.message}", e)
            e.printStackTrace()
            return false
        }
    }

    /**
     * 创建新项目
     * @param name 项目名称
     * @param photoUris 照片URI列表
     * @return 创建的项目模型
     */
    fun createProject(
        name: String,
        photoUris: List<Uri>
    ): LiveNoteModel {
        // Copies each picked image into a new project directory as photo_<index><ext>, where index
        // is its position in photoUris, so names are unique within one call. Each URI is opened
        // twice: once to copy the bytes, once to read only the image bounds for the statistics.
        val projectId = UUID.randomUUID().toString()
        val projectDir = projectDir(context, projectId).also { it.mkdirs() }
        val photos = mutableListOf<PhotoItem>()

        // 存储图片
        val aspectRatioCount = mutableMapOf<Pair<Int, Int>, Int>() // 原始尺寸比例计数
        val pixelSizeCount = mutableMapOf<Pair<Int, Int>, Int>() // 像素尺寸计数
        var horizontalCount = 0
        var verticalCount = 0

        photoUris.forEachIndexed { index, photoUri ->
            val photoFileName = "photo_${index}${getFileExtension(photoUri, context)}"
            val photoFile = File(projectDir, photoFileName)

            // A failure on one URI is printed and skipped. If the copy throws, no PhotoItem is
            // added. If bounds decoding throws, the photo stays in the project but is left out of
            // the orientation and size counts.
            try {
                // 复制文件到应用私有目录
                context.contentResolver.openInputStream(photoUri)?.use { input ->
                    photoFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }

                // 添加到项目模型中
                val photoItem = PhotoItem(
                    fileName = photoFileName,
                    editElements = emptyList()
                )
                photos.add(photoItem)

                // 使用 BitmapFactory 来获取图片的宽高比（只解码边界）
                context.contentResolver.openInputStream(photoUri)?.use { inputStream ->
                    val options = BitmapFactory.Options().apply {
                        // With inJustDecodeBounds no pixels are allocated. On a decode failure
                        // outWidth and outHeight come back as -1, which the positive-size check
                        // below filters out.
                        inJustDecodeBounds = true
                    }
                    BitmapFactory.decodeStream(inputStream, null, options)
                    val width = options.outWidth
                    val height = options.outHeight

                    if (width > 0 && height > 0) {
                        // 统计横竖屏：基于照片原始尺寸
                        if (width.toFloat() / height > 1f) {
                            horizontalCount++
                        } else {
                            verticalCount++
                        }

                        // 统计原始尺寸比例（用于确定页面比例）
                        val gcd = gcd(width, height)
                        val aspectRatioWidth = width / gcd
                        val aspectRatioHeight = height / gcd
                        val aspectRatio = Pair(aspectRatioWidth, aspectRatioHeight)

                        // 更新原始尺寸比例计数
                        aspectRatioCount[aspectRatio] = (aspectRatioCount[aspectRatio] ?: 0) + 1

                        // 统计像素尺寸（用于编辑视图）
                        val pixelSize = Pair(width, height)
                        pixelSizeCount[pixelSize] = (pixelSizeCount[pixelSize] ?: 0) + 1
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // 计算项目方向（基于照片原始尺寸）
        val orientation = if (horizontalCount >= verticalCount) {
            Orientation.HORIZONTAL
        } else {
            Orientation.VERTICAL
        }

        // 计算最常见的比例（原始尺寸的比例）
        val mostCommonAspectRatio = aspectRatioCount.maxByOrNull { it.value }?.key
        // The most frequent reduced ratio becomes the project ratio; for example 4:3 gives 1.333.
        // It is 0f when no bounds were read. Ratio and pixel size are counted separately, so they
        // can come from different images.
        val aspectRatio = mostCommonAspectRatio?.let {
            it.first.toFloat() / it.second.toFloat()
        } ?: 0f

        // 计算 editablePixelSize（基于照片的实际像素尺寸）
        val mostCommonPixelSizeFromPixel = pixelSizeCount.maxByOrNull { it.value }?.key
        val editablePixelSize = mostCommonPixelSizeFromPixel?.let {
            Size(width = it.first, height = it.second)
        } ?: Size(0, 0)

        // 创建项目模型
        val project = LiveNoteModel(
            id = projectId,
            name = name,
            photos = photos,
            coverFile = HardCoverThemes.ramdomCover(),
            orientation = orientation,
            aspectRatio = aspectRatio,
            size = editablePixelSize
        )

        // 保存项目列表
        val currentProjects = loadDatas().toMutableList()
        currentProjects.add(project)
        saveToDisk(currentProjects)

        return project
    }
    /**
     * 删除项目
     * @param projectId 项目ID
     */
    fun deleteProject(projectId: String) {
        // The tombstone is recorded first, then the list without the project is saved, which
        // schedules a push, and only then is the directory deleted. All three steps run even when
        // no project with that id exists.
        SyncTombstoneStore.recordProjectDelete(context, projectId)
        // 删除项目数据
        val currentProjects = loadDatas().toMutableList()
        currentProjects.removeAll { it.id == projectId }
        saveToDisk(currentProjects)

        // 删除项目文件夹及所有文件
        val projectDir = projectDir(context, projectId)
        if (projectDir.exists()) {
            projectDir.deleteRecursively()
        }
    }

    /**
     * 移动项目位置
     * @param projectId 要移动的项目ID
     * @param toIndex 目标索引位置
     */
    fun moveProject(projectId: String, toIndex: Int) {
        // toIndex is the project's final position after removal. For [A, B, C], moving A to 2
        // gives [B, C, A]. Indexes outside the current list, or an unknown id, leave everything
        // unchanged and unsaved.
        val currentProjects = loadDatas().toMutableList()

        // 找到要移动的项目索引
        val fromIndex = currentProjects.indexOfFirst { it.id == projectId }

        // 如果找不到项目或目标索引无效，直接返回
        if (fromIndex == -1 || toIndex < 0 || toIndex >= currentProjects.size) {
            return
        }

        // 从原位置移除
        val movedProject = currentProjects.removeAt(fromIndex)

        // 插入到新位置
        currentProjects.add(toIndex, movedProject)

        saveToDisk(currentProjects)
    }

    /**
     * The saved list holds exactly the projects named in newOrderIds, in that order. Unknown ids
     * are skipped, and projects not named are left out of the saved list. When nothing matches,
     * nothing is saved.
     */
    fun reorderProjects(newOrderIds: List<String>) {
        val currentProjects = loadDatas()
        val byId = currentProjects.associateBy { it.id }
        val reordered = newOrderIds.mapNotNull { byId[it] }
        if (reordered.isNotEmpty()) {
            saveToDisk(reordered)
        }
    }


    /**
     * 删除项目中的某张照片
     * @param projectId 项目ID
     * @param photoFileName 照片文件名
     * @return 是否成功删除
     */
    fun deletePhoto(
        projectId: String,
        photoFileName: String
    ): Boolean {
        // Returns false when the project or the photo is not found, or when the save fails.
        val currentProjects = loadDatas().toMutableList()

        // 找到项目索引
        val projectIndex = currentProjects.indexOfFirst { it.id == projectId }
        if (projectIndex == -1) return false

        val project = currentProjects[projectIndex]

        // 从项目照片列表中移除指定照片
        val updatedPhotos = project.photos.filter { it.fileName != photoFileName }

        // Reached only when at least one photo had this name; the filter removes every entry
        // carrying it.
        if (updatedPhotos.size < project.photos.size) {
            // 删除物理文件
            val relPath = "projects/$projectId/$photoFileName"
            SyncTombstoneStore.recordFileDelete(context, relPath)
            val photoFile = File(projectDir(context, projectId), photoFileName)
            if (photoFile.exists()) {
                photoFile.delete()
            }
            // The stroke overlay stored for this photo is dropped along with the image. Both are
            // deleted before the list is saved, so a failed save still leaves them gone.
            StrokeOverlayStore.deleteOverlay(projectDir(context, projectId), photoFileName)

            // 当删除的是封面时，更新coverFile为列表第一个照片
            val newCoverFile = if (project.coverFile == photoFileName) {
                // If the deleted photo was the cover, the first remaining photo takes its place.
                // For photos [a, b, c] with cover b, deleting b makes a the cover; with no photos
                // left the cover becomes an empty string.
                updatedPhotos.firstOrNull()?.fileName ?: ""
            } else {
                project.coverFile
            }

            // 更新项目
            currentProjects[projectIndex] = project.copy(
                photos = updatedPhotos,
                coverFile = newCoverFile
            ).touchUpdated()
            if (!saveToDisk(currentProjects)) return false

            return true
        }

        return false
    }

    /**
     * 调整项目中照片的顺序
     * @param projectId 项目ID
     * @param newPhotoOrder 新的照片顺序（fileName 列表）
     * @return 是否成功调整
     */
    fun reorderPhotos(
        projectId: String,
        newPhotoOrder: List<String>
    ): Boolean {
        // Photos are rebuilt from newPhotoOrder by file name. Names that match nothing are
        // skipped, and photos not named are dropped from the list while their files stay on disk.
        // The result is saved even when it is empty.
        val currentProjects = loadDatas().toMutableList()

        // 找到项目索引
        val projectIndex = currentProjects.indexOfFirst { it.id == projectId }
        if (projectIndex == -1) return false

        val project = currentProjects[projectIndex]

        // 创建一个映射表来快速查找照片
        val photoMap = project.photos.associateBy { it.fileName }

        // 根据新顺序重新排列照片
        val reorderedPhotos = newPhotoOrder.mapNotNull { photoMap[it] }

        // 更新项目
        currentProjects[projectIndex] = project.copy(photos = reorderedPhotos).touchUpdated()
        if (!saveToDisk(currentProjects)) return false

        return true
    }

    /**
     * 向指定项目追加新照片
     * @param projectId 项目ID
     * @param photoUris 要添加的照片URI列表
     * @return 成功添加的照片文件名列表
     */
    fun addPhotos(
        projectId: String,
        photoUris: List<Uri>
    ): List<String> {
        // Returns an empty list when the project is unknown; otherwise returns the names of the
        // photos whose copy did not throw.
        val currentProjects = loadDatas().toMutableList()

        // 找到项目索引
        val projectIndex = currentProjects.indexOfFirst { it.id == projectId }
        if (projectIndex == -1) return emptyList()

        val project = currentProjects[projectIndex]
        val projectDir = projectDir(context, projectId)

        // 添加新照片
        val newPhotos = mutableListOf<PhotoItem>()
        val addedFileNames = mutableListOf<String>()

        photoUris.forEachIndexed { index, photoUri ->
            val extension = getFileExtension(photoUri, context)
            // The name mixes the current milliseconds, a random number from 0 to 9999 and the
            // index, for example photo_<millis>_42_0.png. This avoids clashing with the photo_N
            // names from createProject and with earlier additions.
            val photoFileName = "photo_${System.currentTimeMillis()}_${(0..9999).random()}_$index$extension"
            val photoFile = File(projectDir, photoFileName)

            try {
                // 复制文件到应用私有目录
                context.contentResolver.openInputStream(photoUri)?.use { input ->
                    photoFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }

                // 添加到项目模型中
                val photoItem = PhotoItem(
                    fileName = photoFileName,
                    editElements = emptyList()
                )
                newPhotos.add(photoItem)
                addedFileNames.add(photoFileName)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // New photos are appended after the existing ones. The project's orientation, aspect ratio
        // and size are not recalculated for them.
        if (newPhotos.isNotEmpty()) {
            // 合并到现有照片列表中
            val allPhotos = project.photos + newPhotos

            // 更新项目
            currentProjects[projectIndex] = project.copy(photos = allPhotos).touchUpdated()
            saveToDisk(currentProjects)
        }

        return addedFileNames
    }

    /**
     * 更新项目
     * @param project 更新后的项目模型
     * @return 是否成功更新
     */
    fun updateProject(project: LiveNoteModel): Boolean {
        // Replaces the stored project with the same id by the given model, passed through
        // touchUpdated. Returns false for an unknown id or a failed save.
        val currentProjects = loadDatas().toMutableList()

        // 找到项目索引
        val projectIndex = currentProjects.indexOfFirst { it.id == project.id }
        if (projectIndex == -1) return false

        // 更新项目
        currentProjects[projectIndex] = project.touchUpdated()
        if (!saveToDisk(currentProjects)) return false

        return true
    }

    fun updateProjectEditData(
        projectId: String,
        photoFileName: String,
        editElements: List<EditableElement>,
        strokes: List<Stroke>,
        strokeLayer: StrokeLayer? = null
    ): Boolean {
        // Saves the photo's elements, strokes and stroke layer through updatePhotoEditElements.
        // Only after the save succeeds is the stroke overlay refreshed.
        val currentProjects = loadDatas().toMutableList()
        val projectIndex = currentProjects.indexOfFirst { it.id == projectId }
        if (projectIndex == -1) return false
        val project = currentProjects[projectIndex]
        currentProjects[projectIndex] = project.updatePhotoEditElements(photoFileName, editElements, strokes, strokeLayer)
        if (!saveToDisk(currentProjects)) return false

        val projectDir = projectDir(context, projectId)
        val density = context.resources.displayMetrics.density
        // The overlay size is the standard content size in dp times the screen density. For
        // example 360x480 dp at density 2.75 gives 990x1320 px. coerceAtLeast(1) keeps each side
        // at least 1 px even when a zero aspect ratio produces a zero size.
        val size = calculateStandardContentSize(project.aspectRatio, project.orientation)
        val w = (size.width * density).roundToInt().coerceAtLeast(1)
        val h = (size.height * density).roundToInt().coerceAtLeast(1)
        // An empty stroke list deletes the overlay instead of baking a blank image; otherwise
        // baking is handed to StrokeOverlayStore.scheduleBake.
        if (strokes.isEmpty()) {
            StrokeOverlayStore.deleteOverlay(projectDir, photoFileName)
        } else {
            StrokeOverlayStore.scheduleBake(projectDir, photoFileName, strokes, w, h, density)
        }
        return true
    }

    /**
     * 获取文件扩展名
     * @param uri 文件URI
     * @param context 上下文
     * @return 文件扩展名（包括点号）
     */
    private fun getFileExtension(uri: Uri, context: Context): String {
        // A null or unlisted MIME type, for example image/heic, falls back to .jpg, so the
        // extension need not match the copied bytes.
        val mimeType = context.contentResolver.getType(uri)
        return when (mimeType) {
            "image/jpeg" -> ".jpg"
            "image/png" -> ".png"
            "image/gif" -> ".gif"
            "image/webp" -> ".webp"
            else -> ".jpg" // 默认使用jpg
        }
    }

    /**
     * 计算最大公约数（用于比例简化）
     * @param a 第一个整数
     * @param b 第二个整数
     * @return 最大公约数（两数均为 0 时返回 1）
     */
    private fun gcd(a: Int, b: Int): Int {
        // Euclid's algorithm on absolute values. For 1920 and 1080 the remainders run 840, 240,
        // 120, 0, giving 120 and a 16:9 ratio. When both inputs are 0 it returns 1, so callers
        // never divide by zero.
        var x = abs(a)
        var y = abs(b)
        while (y != 0) {
            val remainder = x % y
            x = y
            y = remainder
        }
        return if (x == 0) 1 else x
    }

    /**
     * 计算页面尺寸
     * @param showRadio 显示比例
     * @param isHorizontal 是否水平方向
     * @return 页面尺寸 
     */
    private fun calculatePageSize(showRadio: Float, isHorizontal: Boolean): PointF {
        // Sizes are in dp with an 800 base. Horizontal with showRadio 0.75 gives 800 x 533.3;
        // vertical with 0.75 gives 600 x 800.
        val baseSize = 800f
        return if (isHorizontal) {
            // 水平方向，高度为宽度的一半
            PointF(baseSize, baseSize / showRadio / 2)
        } else {
            // 垂直方向，宽度为基础尺寸
            PointF(baseSize * showRadio, baseSize)
        }
    }

    /**
     * 计算封面页尺寸
     */
    private fun calculateCoverPageSize(showRadio: Float, isHorizontal: Boolean): PointF {
        // Height is always 800. The width is 800 times showRadio, halved when horizontal; for
        // example 0.75 gives 600 wide when vertical and 300 when horizontal.
        val baseSize = 800f
        val divisor = if (isHorizontal) 2 else 1
        return PointF(baseSize * showRadio / divisor, baseSize)
    }

    /**
     * 导出项目为PDF
     * @param projectId 项目ID
     * @param onProgress 进度回调, (currentPage, totalPages)
     * @return 导出的PDF文件
     */
    fun exportProjectToPdf(
        projectId: String,
        onProgress: ((currentPage: Int, totalPages: Int) -> Unit)? = null
    ): File? {
        // Returns null for an unknown project or any exception during rendering or writing.
        // Otherwise returns a new PDF in the cache directory: a cover page followed by one page
        // per content image.
        val projects = loadDatas()
        val project = projects.find { it.id == projectId } ?: return null

        val projectDir = projectDir(context, projectId)

        try {
            // 使用与编辑视图相同的标准尺寸计算方式
            // 这样可以确保编辑视图和导出视图的内容布局一致
            val density = context.resources.displayMetrics.density
            // Content pages use the same dp size as the editor, so element positions stored in dp
            // map onto the page one to one. The conversion to pixels truncates with toInt, while
            // updateProjectEditData rounds.
            val standardSize = calculateStandardContentSize(project.aspectRatio, project.orientation)

            // 将 dp 转换为像素（用于 PDF 渲染）
            val contentWidth = (standardSize.width * density).toInt()
            val contentHeight = (standardSize.height * density).toInt()

            // 封面页尺寸
            val pageSize = calculateCoverPageSize(project.showRadio, false)
            val coverWidth = (pageSize.x * density).toInt()
            val coverHeight = (pageSize.y * density).toInt()

            val document = PdfDocument()

            // 绘制封面页面
            val coverPageInfo = PdfDocument.PageInfo.Builder(coverWidth, coverHeight, 1).create()
            val coverPage = document.startPage(coverPageInfo)
            val coverCanvas = coverPage.canvas
            drawCoverPage(coverCanvas, project, projectDir, coverWidth, coverHeight)
            document.finishPage(coverPage)
            // Progress totals count all photos plus the cover; content pages follow contentImages.
            onProgress?.invoke(1, project.photos.size + 1)

            var pageNumber = 1
            project.contentImages.forEach { photoItem ->
                pageNumber++
                val pageInfo = PdfDocument.PageInfo.Builder(contentWidth, contentHeight, pageNumber).create()
                val page = document.startPage(pageInfo)
                val canvas = page.canvas

                // 绘制照片及其编辑元素
                val photoFile = File(projectDir, photoItem.fileName)
                // A missing or undecodable photo still produces a page, left blank.
                if (photoFile.exists()) {
                    // The photo is decoded at full resolution and recycled as soon as its page is
                    // drawn, so only one photo's pixels are held at a time.
                    val originalBitmap = BitmapFactory.decodeFile(photoFile.absolutePath)
                    if (originalBitmap != null) {
                        drawImageOnPage(canvas, originalBitmap, contentWidth, contentHeight, photoItem, projectDir,project)
                        originalBitmap.recycle()
                    }
                }
                document.finishPage(page)
                onProgress?.invoke(pageNumber, project.photos.size + 1)
            }

            // 保存PDF
            val pdfDir = File(context.cacheDir, "exported_pdfs")
            if (!pdfDir.exists()) {
                pdfDir.mkdirs()
            }

            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            // Path separators in the project name become underscores so the name cannot point into
            // another directory, and the yyyyMMdd_HHmmss stamp keeps successive exports apart.
            val pdfFile = File(pdfDir, "${project.name.replace(File.separatorChar, '_')}_${timeStamp}.pdf")

            // The document is written to the file first and closed afterwards, as writeTo needs an
            // open document.
            FileOutputStream(pdfFile).use { document.writeTo(it) }
            document.close()

            return pdfFile
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * 绘制封面页面
     */
    private fun drawCoverPage(
        canvas: Canvas,
        project: LiveNoteModel,
        projectDir: File,
        pageWidth: Int,
        pageHeight: Int
    ) {
        // Only a real image cover is drawn, stretched to the whole page without keeping its aspect
        // ratio. An empty cover or a THEME:/STYLE: cover leaves the cover page blank.
        val paint = Paint().apply {
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }
        // 如果有封面文件，绘制封面图片
        if (project.coverFile.length > 0 && !project.coverFile.startsWith("THEME:") && !project.coverFile.startsWith("STYLE:")) {
            val coverFile = File(projectDir, project.coverFile)
            if (coverFile.exists()) {
                val coverBitmap = BitmapFactory.decodeFile(coverFile.absolutePath)
                coverBitmap?.let {
                    val destRect = Rect(0, 0, pageWidth, pageHeight)
                    canvas.drawBitmap(it, null, destRect, paint)
                    it.recycle()
                }
            }
        }
    }

    /**
     * 在PDF页面上绘制图片和编辑元素
     */
    private fun drawImageOnPage(
        canvas: Canvas,
        originalBitmap: Bitmap,
        pageWidth: Int,
        pageHeight: Int,
        photoItem: PhotoItem,
        projectDir: File,
        project: LiveNoteModel
    ) {
        val paint = Paint().apply {
            isAntiAlias = true
        }

        // 计算原始图片的缩放和偏移（PhotoView的逻辑）
        val originalWidth = originalBitmap.width
        val originalHeight = originalBitmap.height
        val imageAspectRatio = originalWidth.toFloat() / originalHeight
        val pageAspectRatio = pageWidth.toFloat() / pageHeight

        val destRect = if (imageAspectRatio > pageAspectRatio) {
            // 图片更宽，适应宽度
            val scaledHeight = (pageWidth / imageAspectRatio).toInt()
            val yOffset = (pageHeight - scaledHeight) / 2
            Rect(0, yOffset, pageWidth, yOffset + scaledHeight)
        } else {
            // 图片更高，适应高度
            val scaledWidth = (pageHeight * imageAspectRatio).toInt()
            val xOffset = (pageWidth - scaledWidth) / 2
            Rect(xOffset, 0, xOffset + scaledWidth, pageHeight)
        }

        // 绘制主图片
        canvas.drawBitmap(originalBitmap, null, destRect, paint)

        // 计算编辑视图到像素的缩放比例
        val standardSize = calculateStandardContentSize(project.aspectRatio, project.orientation)
        val viewWidthDp = standardSize.width
        val viewHeightDp = standardSize.height

        // scaleX = destRect.width / viewWidthDp（不需要考虑 density，因为都在 dp 单位下）
        val scaleX = destRect.width() / viewWidthDp
        val scaleY = destRect.height() / viewHeightDp

        // 笔迹：位于图片之上、编辑元素之下
        if (photoItem.strokeLayer == StrokeLayer.BelowContent) {
            drawStrokesOnPage(photoItem, canvas, scaleX, scaleY, destRect)
        }

        // 绘制编辑元素
        android.util.Log.d("PDF Export", "Drawing ${photoItem.editElements.size} elements")
        android.util.Log.d("PDF Export", "Bitmap size: ${originalWidth}x${originalHeight}, DrawRect: $destRect")
        android.util.Log.d("PDF Export", "EditView size: ${viewWidthDp}x${viewHeightDp} dp, Scale: ${scaleX}x${scaleY}")

        // Each element gets its own save and restore, so its translate and rotate do not affect
        // the next one.
        photoItem.editElements.forEach { element ->
            canvas.save()
            android.util.Log.d("PDF Export", "Element type: ${element.type}, pos: ${element.position}, size: ${element.size}")

            // Position and size are scaled per axis and offset by destRect's corner, mirroring how
            // the editor places elements over the fitted photo.
            val scaledX = destRect.left + element.position.x * scaleX
            val scaledY = destRect.top + element.position.y * scaleY
            val scaledWidth = element.size.width * scaleX
            val scaledHeight = element.size.height * scaleY

            android.util.Log.d("PDF Export", "Scaled: pos=($scaledX, $scaledY), size=${scaledWidth}x${scaledHeight}")

            canvas.translate(scaledX, scaledY)
            if (element.rotation != 0f) {
                // Rotation is in degrees around the centre of the scaled box; after the translate,
                // that centre is half the width and half the height from the origin.
                canvas.rotate(element.rotation, scaledWidth / 2f, scaledHeight / 2f)
            }

            // Only TEXT and IMAGE elements are drawn; other element types are skipped.
            when (element.type) {
                ElementType.TEXT -> {
                    android.util.Log.d("PDF Export", "Drawing text: ${element.content.take(20)}...")
                    drawTextElement(canvas, element, scaledWidth, scaledHeight, scaleX)
                }
                ElementType.IMAGE -> {
                    android.util.Log.d("PDF Export", "Drawing image: ${element.content}")
                    drawImageElement(canvas, element, scaledWidth, scaledHeight, projectDir)
                }
                else -> {}
            }
            canvas.restore()
        }

        // 笔迹：位于内容（含文字/贴纸）之上
        if (photoItem.strokeLayer == StrokeLayer.AboveContent) {
            drawStrokesOnPage(photoItem, canvas, scaleX, scaleY, destRect)
        }
    }

    /**
     * 将 [PhotoItem.strokes] 绘制到 PDF 页面。
     */
    private fun drawStrokesOnPage(
        photoItem: PhotoItem,
        canvas: Canvas,
        scaleX: Float,
        scaleY: Float,
        destRect: Rect
    ) {
        // Each stroke is drawn with the same scale and destRect offset as the elements, so strokes
        // stay aligned with the photo they were drawn on.
        photoItem.strokes.forEach { stroke ->
            StrokeRenderer.drawStrokeOnAndroidCanvas(
                canvas,
                stroke,
                scaleX,
                scaleY,
                destRect.left.toFloat(),
                destRect.top.toFloat()
            )
        }
    }

    /**
     * 绘制文本元素
     */
    private fun drawTextElement(
        canvas: Canvas,
        element: EditableElement,
        scaledWidth: Float,
        scaledHeight: Float,
        scaleX: Float
    ) {
        // 固定 fontSize 始终为 dp 格式，需要乘以缩放系数转换为像素
        val scaledFontSize = element.fontSize * scaleX

        // The font size is multiplied by scaleX only; for example 16 dp at scaleX 2.78 gives about
        // 44.5 px. The typeface comes from the element's safeFontFamily name.
        val textPaint = TextPaint().apply {
            isAntiAlias = true
            color = element.fontColor.toArgb()
            textSize = scaledFontSize
            // 加载并设置字体类型
            typeface = getTypefaceForFont(element.safeFontFamily)
        }

        // 根据对齐方式设置绘制位置
        val alignment = when (element.textAlign) {
            // Start and Left map to ALIGN_NORMAL, End and Right to ALIGN_OPPOSITE; any other
            // value, such as Justify, falls back to ALIGN_NORMAL.
            TextAlign.Start, TextAlign.Left -> Layout.Alignment.ALIGN_NORMAL
            TextAlign.Center -> Layout.Alignment.ALIGN_CENTER
            TextAlign.End, TextAlign.Right -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_NORMAL
        }

        // 使用 StaticLayout 来处理多行文本
        val staticLayout = StaticLayout.Builder.obtain(
            element.content,
            0,
            element.content.length,
            textPaint,
            scaledWidth.toInt()
        )
            .setAlignment(alignment)
            .setLineSpacing(0f, 1.2f)
            .setIncludePad(false)
            .build()

        // 绘制文本
        canvas.save()
        // Text wraps at the scaled box width and is drawn from the element's translated top-left
        // corner, with 1.2 line spacing and no extra font padding.
        staticLayout.draw(canvas)
        canvas.restore()
    }

    /**
     * 根据字体名称获取 Typeface
     */
    private fun getTypefaceForFont(fontName: String): Typeface? {
        // Font display names must match these strings exactly to use a bundled font. Unknown names
        // return null, which leaves the TextPaint on the default typeface.
        val fontResId = when (fontName) {
            "包图小白体" -> R.font.baotuxiaobaiti
            "胡晓波骚包体" -> R.font.huxiaobosaobao
            "阿里妈妈方圆体" -> R.font.alimama_fangyuanti_vf_thin_2
            "优仔体" -> R.font.youzai
            "小赖体" -> R.font.xiaolai
            "汉标凸笔体" -> R.font.hanbiaotubiti
            "夏露文楷" -> R.font.xialuwenkai
            "站酷庆科黄油体" -> R.font.zhankuqingkehuangyouti
            "小可奈酪体" -> R.font.xiaokenailao
            "欢乐卡通手写" -> R.font.huanlekatongshouxie
            else -> null
        }

        return if (fontResId != null) {
            try {
                // ResourcesCompat.getFont can throw when the resource cannot be loaded; that is
                // logged and also falls back to the default typeface.
                ResourcesCompat.getFont(context, fontResId)
            } catch (e: Exception) {
                android.util.Log.e("PDF Export", "Failed to load font: $fontName", e)
                null
            }
        } else {
            // 使用系统默认字体
            null
        }
    }

    /**
     * 绘制图片元素
     */
    private fun drawImageElement(
        canvas: Canvas,
        element: EditableElement,
        scaledWidth: Float,
        scaledHeight: Float,
        projectDir: File
    ) {
        // Failures are logged and swallowed so that one bad element does not abort the whole PDF
        // export.
        try {
            val imageFile = when {
                element.content.startsWith("/") -> File(element.content)
                element.content.startsWith("content://") || element.content.startsWith("file://") -> {
                    val uri = Uri.parse(element.content)
                    if (uri.scheme == "file") File(uri.path ?: element.content) else null
                }
                else -> File(projectDir, element.content)
            }

            if (imageFile != null && imageFile.exists()) {
                val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
                if (bitmap != null) {
                    // The bitmap is stretched to fill the element's scaled box without keeping its
                    // aspect ratio; the canvas is already translated and rotated to the element.
                    val destRect = Rect(0, 0, scaledWidth.toInt(), scaledHeight.toInt())
                    val paint = Paint().apply {
                        isAntiAlias = true
                        isFilterBitmap = true
                    }
                    canvas.drawBitmap(bitmap, null, destRect, paint)
                    bitmap.recycle()
                } else {
                    android.util.Log.e("PDF Export", "Failed to decode image: ${imageFile.absolutePath}")
                }
            } else {
                android.util.Log.e("PDF Export", "Image file not found: ${imageFile}")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            android.util.Log.e("PDF Export", "Error drawing image element: ${e.message}")
        }
    }

    /**
     * 分享PDF文件
     */
    fun sharePdfFile(pdfFile: File) {
        try {
            // The authority <packageName>.fileprovider has to match a FileProvider that covers the
            // cache export directory; otherwise getUriForFile throws, and the exception is only
            // printed.
            val fileUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                pdfFile
            )

            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, fileUri)
                putExtra(Intent.EXTRA_SUBJECT, "LiveNote PDF Export")
                // Grants the receiving app read access to this one content URI; without it the
                // chooser target cannot open the PDF.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val chooser = Intent.createChooser(shareIntent, "分享PDF文件")
            // NEW_TASK is required when context is not an Activity, which this class does not
            // guarantee.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 导出笔记为Zip文件
     * @param projectId 项目ID
     * @param outputUri 输出文件URI
     * @return 是否导出成功
     */
    fun exportNoteToZip(projectId: String, outputUri: Uri): Boolean {
        // The archive holds manifest.json at the root, then project_<id>/data.json with the
        // project JSON, then the project's image files under project_<id>/. Returns false for an
        // unknown project, a missing project directory or any exception.
        try {
            val projects = loadDatas()
            val project = projects.find { it.id == projectId } ?: return false

            val projectDir = projectDir(context, projectId)
            if (!projectDir.exists()) return false

            // 创建manifest数据
            val manifest = mapOf(
                "version" to "1.0",
                "exportDate" to System.currentTimeMillis(),
                "project" to project
            )

            // 写入Zip文件
            context.contentResolver.openOutputStream(outputUri)?.use { outputStream ->
                ZipOutputStream(outputStream).use { zipOut ->
                    // 1. 写入manifest.json
                    zipOut.putNextEntry(ZipEntry("manifest.json"))
                    val manifestJson = gson.toJson(manifest)
                    zipOut.write(manifestJson.toByteArray(Charsets.UTF_8))
                    zipOut.closeEntry()

                    // 2. 写入项目数据JSON
                    zipOut.putNextEntry(ZipEntry("project_${projectId}/data.json"))
                    val projectJson = gson.toJson(project)
                    zipOut.write(projectJson.toByteArray(Charsets.UTF_8))
                    zipOut.closeEntry()

                    // 3. 收集所有需要复制的文件
                    val allFiles = mutableSetOf<String>()

                    // 主照片
                    project.photos.forEach { photo ->
                        allFiles.add(photo.fileName)
                    }

                    // 封面文件
                    if (project.coverFile.length > 0 && !project.coverFile.startsWith("THEME:") && !project.coverFile.startsWith("STYLE:")) {
                        allFiles.add(project.coverFile)
                    }

                    // 编辑元素中的图片
                    project.photos.forEach { photo ->
                        photo.editElements.forEach { element ->
                            if (element.type == ElementType.IMAGE) {
                                var content = element.content
                                // 尝试将各种格式的引用转换为文件对象
                                val imageFile = when {
                                    // 资源图片，跳过
                                    content.startsWith("res://") -> null

                                    // 绝对路径格式（如 /data/user/.../image.jpg）
                                    content.startsWith("/") -> File(content)

                                    // file:// URI 格式
                                    content.startsWith("file://") -> {
                                        val path = android.net.Uri.parse(content).path
                                        if (path != null) content = path
                                        File(content)
                                    }

                                    // content:// URI 格式（系统相册等），不复制
                                    content.startsWith("content://") -> {
                                        null
                                    }

                                    // 文件名格式（相对于项目目录）
                                    else -> File(projectDir, content)
                                }

                                if (imageFile != null && imageFile.exists()) {
                                    // 如果文件在项目目录中，直接添加
                                    if (imageFile.absolutePath.startsWith(projectDir.absolutePath)) {
                                        // Files inside projectDir are stored by their path
                                        // relative to it, so a file in a subfolder keeps that
                                        // subfolder in its entry name.
                                        val relativePath = imageFile.relativeTo(projectDir).path
                                        allFiles.add(relativePath)
                                    } else {
                                        // 文件不在项目目录中，需要复制到项目目录
                                        val targetFile = File(projectDir, imageFile.name)
                                        if (!targetFile.exists()) {
                                            imageFile.copyTo(targetFile, overwrite = true)
                                        }
                                        allFiles.add(imageFile.name)
                                    }
                                }
                            }
                        }
                    }

                    // 4. 复制所有图片文件（平铺到 project_{id}/ 目录下）
                    allFiles.forEach { fileName ->
                        val imageFile = File(projectDir, fileName)
                        // Only existing regular files are written; names whose file is missing are
                        // skipped silently.
                        if (imageFile.exists() && imageFile.isFile) {
                            zipOut.putNextEntry(ZipEntry("project_${projectId}/$fileName"))
                            imageFile.inputStream().use { it.copyTo(zipOut) }
                            zipOut.closeEntry()
                        }
                    }
                }
            }

            return true
        } catch (e: Exception) {
            android.util.Log.e("ExportNote", "Failed to export note: ${e.message}", e)
            e.printStackTrace()
            return false
        }
    }

    /**
     * 从Zip文件导入笔记
     * @param inputUri 输入文件URI
     * @return 导入的项目ID，失败返回null
     */
    fun importNoteFromZip(inputUri: Uri): String? {
        try {
            // A null stream from the resolver skips the block and ends in null. Exceptions
            // rethrown by importZip are logged here and also end in null.
            context.contentResolver.openInputStream(inputUri)?.use { inputStream ->
                return ZipInputStream(inputStream).use { zipIn ->
                    importZip(zipIn)
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("ImportNote", "Failed to import note: ${e.message}", e)
            e.printStackTrace()
        }

        return null
    }

    /**
     * 执行Zip导入逻辑
     */
    private fun importZip(zipIn: ZipInputStream): String? {
        // Every import extracts into its own temp directory named with the current milliseconds,
        // and every exit path deletes it.
        val tempDir = File(context.cacheDir, "import_temp_${System.currentTimeMillis()}").apply { mkdirs() }
        try {

            var manifestJson: String? = null
            var projectJson: String? = null

            // 第一遍读取：提取数据和图片
            var entry = zipIn.nextEntry

            while (entry != null) {
                val entryName = entry.name

                when {
                    // Only an entry named exactly manifest.json at the root counts as the
                    // manifest.
                    entryName == "manifest.json" -> {
                        manifestJson = zipIn.readBytes().toString(Charsets.UTF_8)
                        zipIn.closeEntry()
                    }
                    // Any entry ending in /data.json is taken as the project JSON; if several are
                    // present, the last one read wins.
                    entryName.endsWith("/data.json") -> {
                        projectJson = zipIn.readBytes().toString(Charsets.UTF_8)
                        zipIn.closeEntry()
                    }
                    !entry.isDirectory && entryName.contains("/") -> {
                        // 处理图片文件：project_xxx/filename.jpg
                        val parts = entryName.split("/")
                        if (parts.size >= 2) {
                            val fileName = parts.last()

                            // Only the last two segments of an entry name are kept.
                            // project_abc/page_1.png lands in tempDir/project_abc/page_1.png,
                            // while a/b/x.jpg lands in tempDir/b/x.jpg. The canonical path check
                            // below writes a file only if it resolves strictly inside tempDir.
                            val parentDir = File(tempDir, parts[parts.size - 2])
                            val outputFile = File(parentDir, fileName)

                            // 只写入位于临时目录内的文件，防止路径穿越
                            if (outputFile.canonicalPath.startsWith(tempDir.canonicalPath + File.separator)) {
                                // 创建必要的目录
                                parentDir.mkdirs()

                                FileOutputStream(outputFile).use { output ->
                                    zipIn.copyTo(output)
                                }
                            }
                        }
                        zipIn.closeEntry()
                    }
                    else -> {
                        // Directory entries and root-level entries other than manifest.json are
                        // skipped.
                        zipIn.closeEntry()
                    }
                }

                entry = zipIn.nextEntry
            }

            // 验证数据
            if (projectJson == null) {
                // Without project data nothing has been created yet apart from the temp files, so
                // cleaning up and returning null leaves no trace.
                android.util.Log.e("ImportNote", "Project data not found in ZIP")
                tempDir.deleteRecursively()
                return null
            }

            // The manifest is only parsed, and the version read from it does not change how the
            // import proceeds.
            manifestJson?.let { json ->
                try {
                    val manifestMap = gson.fromJson(json, Map::class.java)
                    manifestMap["version"]?.toString()
                } catch (e: Exception) {
                    android.util.Log.w("ImportNote", "Failed to parse manifest, using default version")
                }
            }

            // 解析项目数据
            val importedProject = gson.fromJson(projectJson, LiveNoteModel::class.java)

            // 生成新的项目ID避免冲突
            val newProjectId = UUID.randomUUID().toString()
            // A fresh id means importing the same archive twice yields two separate projects
            // rather than overwriting one.
            val newProjectDir = projectDir(context, newProjectId)
            newProjectDir.mkdirs()

            android.util.Log.d("ImportNote", "Created project directory: ${newProjectDir.absolutePath}")

            // 复制文件到新项目ID目录（从 project_{oldId}/ 目录复制）
            val oldProjectDir = File(tempDir, "project_${importedProject.id}")
            // Files are looked up under project_<id stored in data.json>, so they are found only
            // when the folder name in the archive matches that id.
            android.util.Log.d("ImportNote", "Looking for files in temp directory: ${oldProjectDir.absolutePath}, exists: ${oldProjectDir.exists()}")

            // 只复制位于临时目录内的项目目录，防止路径穿越
            if (oldProjectDir.exists() && oldProjectDir.canonicalPath.startsWith(tempDir.canonicalPath + File.separator)) {
                // Only regular files directly in that folder are copied, overwriting same-named
                // files; a failure on one file is logged and the rest continue.
                val copiedFiles = oldProjectDir.listFiles()
                android.util.Log.d("ImportNote", "Found ${copiedFiles?.size ?: 0} files in temp directory")

                copiedFiles?.forEach { sourceFile ->
                    if (sourceFile.isFile) {
                        val targetFile = File(newProjectDir, sourceFile.name)
                        try {
                            sourceFile.copyTo(targetFile, overwrite = true)
                            android.util.Log.d("ImportNote", "Copied file: ${sourceFile.name} -> ${targetFile.absolutePath}, exists: ${targetFile.exists()}")
                        } catch (e: Exception) {
                            android.util.Log.e("ImportNote", "Failed to copy file: ${sourceFile.name}", e)
                            e.printStackTrace()
                        }
                    }
                }

                // 验证复制完成
                val filesAfterCopy = newProjectDir.listFiles()?.map { it.name } ?: emptyList()
                android.util.Log.d("ImportNote", "Files in project directory after copy: $filesAfterCopy")
            } else {
                android.util.Log.w("ImportNote", "Temp project directory does not exist: ${oldProjectDir.absolutePath}")
            }

            // 更新项目数据中的文件引用，将图片路径转换为纯文件名
            val updatedPhotos = importedProject.photos.map { photo ->
                val newEditElements = photo.editElements.map { element ->
                    if (element.type == ElementType.IMAGE) {
                        // 跳过资源图片
                        if (element.content.startsWith("res://")) {
                            element
                        } else {
                            // 将路径转换为纯文件名（文件只来自压缩包本身）
                            val fileName = when {
                                element.content.startsWith("/") -> File(element.content).name
                                element.content.startsWith("file://") ->
                                    File(Uri.parse(element.content).path ?: element.content).name
                                else -> convertContentToFileName(element.content, newProjectDir)
                            }
                            element.copy(content = fileName)
                        }
                    } else {
                        element
                    }
                }
                // Photo names are cut to their last segment so they resolve inside the new project
                // directory.
                photo.copy(
                    fileName = File(photo.fileName).name,  // 仅保留文件名
                    editElements = newEditElements
                )
            }

            val importedCover = importedProject.coverFile
            // A real image cover is cut to its file name, while empty, THEME: and STYLE: covers
            // are kept as they are.
            val updatedCover = if (importedCover.length > 0 && !importedCover.startsWith("THEME:") && !importedCover.startsWith("STYLE:")) {
                File(importedCover).name
            } else {
                importedCover
            }

            // Besides the new id and the rewritten file references, only createdAt is reset to the
            // import time; every other field comes from the archive.
            val updatedProject = importedProject.copy(
                id = newProjectId,
                photos = updatedPhotos,
                coverFile = updatedCover,
                createdAt = System.currentTimeMillis()
            )

            // 验证所有引用的文件是否都已复制
            val referencedFiles = mutableSetOf<String>()
            updatedProject.photos.forEach { photo ->
                // 主照片
                referencedFiles.add(photo.fileName)
                // 编辑元素中的文件名（IMAGE 类型存储纯文件名）
                photo.editElements.forEach { element ->
                    if (element.type == ElementType.IMAGE && !element.content.startsWith("res://")
                        && !element.content.startsWith("content://")
                    ) {
                        referencedFiles.add(element.content)
                    }
                }
            }
            // 封面文件
            if (updatedProject.coverFile.length > 0 && !updatedProject.coverFile.startsWith("THEME:") && !updatedProject.coverFile.startsWith("STYLE:")) {
                referencedFiles.add(updatedProject.coverFile)
            }

            // Missing files are only logged. The import still completes, and the affected pages or
            // elements simply have no file to show.
            val missingFiles = referencedFiles.filter { !File(newProjectDir, it).exists() }
            if (missingFiles.isNotEmpty()) {
                android.util.Log.w("ImportNote", "Missing files after copy: $missingFiles")
            } else {
                android.util.Log.d("ImportNote", "All required files copied successfully")
            }

            // 添加到项目列表
            val currentProjects = loadDatas().toMutableList()
            currentProjects.add(updatedProject)
            saveToDisk(currentProjects)

            android.util.Log.d("ImportNote", "Successfully imported project: ${updatedProject.name} (${updatedProject.id})")

            // 清理临时目录
            try {
                tempDir.deleteRecursively()
                android.util.Log.d("ImportNote", "Cleaned up temp directory")
            } catch (e: Exception) {
                android.util.Log.w("ImportNote", "Failed to cleanup temp directory", e)
            }

            return newProjectId
        } catch (e: Exception) {
            // On failure the temp directory is removed before the exception is rethrown to
            // importNoteFromZip, which logs it and returns null.
            try { tempDir.deleteRecursively() } catch (_: Exception) {}
            throw e
        }
    }


}
