/*
 * Holds one note project as an immutable value whose photos carry per-page edit elements and
 * strokes, and supplies the on-disk locations and standard canvas size used to show it. Every
 * change goes through copy, so updatePhotoEditElements returns a new model with the matching photo
 * replaced and updatedAt refreshed through touchUpdated. fromLegacyData builds the same model from
 * a flat list of file names plus an optional edit map keyed by file name. projectFileUri resolves
 * a path under projectDir, which sits under projectsRootDir, and falls back to a file URI when
 * FileProvider throws.
 */
package com.jalvidor.livenote.data

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.ui.geometry.Size as GeometrySize
import androidx.core.content.FileProvider
import com.jalvidor.livenote.editElement.EditableElement
import com.jalvidor.livenote.editElement.Stroke
import java.io.File
import java.util.UUID

/**
 * updatedAt defaults to createdAt, so a fresh model reads as never edited, and an aspectRatio of 0
 * means no ratio is known, which makes showRadio fall back to 2:3.
 */
data class LiveNoteModel(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val coverFile: String,
    val photos: List<PhotoItem> = emptyList(),
    val orientation: Orientation = Orientation.VERTICAL,
    val aspectRatio: Float = 0f,
    val defaultRadio: Boolean = false,
    val size: Size = Size(0, 0),
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val defaultTextStyle: TextStyle? = null
) {
    /**
     * Returns a copy stamped with the current wall-clock time; the receiver is unchanged, so
     * callers must keep the returned value.
     */
    fun touchUpdated(): LiveNoteModel = copy(updatedAt = System.currentTimeMillis())

    /**
     * 计算显示比例
     * - 竖屏：原始比例
     * - 横屏：原始比例 ÷ 2
     * - 未计算比例或使用默认比例 → 默认 2:3
     */
    val showRadio: Float get() {
        val baseRatio = if (orientation == Orientation.VERTICAL) {
            aspectRatio
        } else {
            // Example: a horizontal model with aspectRatio 1.2 gives baseRatio 0.6, while a
            // vertical one keeps 1.2.
            aspectRatio / 2
        }
        return when {
            // A ratio of 0 or below, or defaultRadio set to true, selects the fixed 2:3 value even
            // when aspectRatio holds a real ratio.
            baseRatio > 0 && !defaultRadio -> baseRatio
            else -> 0.6666667f
        }
    }

    /**
     * Drops every photo whose file name equals coverFile; if the cover is not among the photos,
     * all photos are returned.
     */
    val contentImages: List<PhotoItem>
        get() = photos.filter { it.fileName != coverFile }

    val photoFiles: List<String>
        get() = photos.map { it.fileName }

    fun getEditData(): Map<String, List<EditableElement>> {
        // associate keeps the last entry for a repeated file name, so duplicate names collapse
        // into one map key.
        return photos.associate { it.fileName to it.editElements }
    }

    fun getPhotoItem(fileName: String): PhotoItem? {
        // Returns only the first photo with that name, or null when none matches.
        return photos.find { it.fileName == fileName }
    }

    fun updatePhotoEditElements(
        fileName: String,
        editElements: List<EditableElement>,
        strokes: List<Stroke>,
        strokeLayer: StrokeLayer? = null
    ): LiveNoteModel {
        // Only photos whose name matches are replaced: editElements and strokes are overwritten
        // outright, while a null strokeLayer keeps the photo's existing layer. If no name matches,
        // the list is unchanged but updatedAt is still refreshed.
        val updatedPhotos = photos.map { photo ->
            if (photo.fileName == fileName) {
                photo.copy(
                    editElements = editElements,
                    strokes = strokes,
                    strokeLayer = strokeLayer ?: photo.strokeLayer
                )
            } else {
                photo
            }
        }
        return copy(photos = updatedPhotos).touchUpdated()
    }

    companion object {
        fun fromLegacyData(
            id: String = UUID.randomUUID().toString(),
            name: String,
            coverFile: String,
            photoFiles: List<String>,
            orientation: Orientation = Orientation.VERTICAL,
            aspectRatio: Float = 0f,
            defaultRadio: Boolean = false,
            size: Size = Size(0, 0),
            createdAt: Long = System.currentTimeMillis(),
            editData: Map<String, List<EditableElement>>? = null
        ): LiveNoteModel {
            // Each legacy file name becomes a PhotoItem whose edit elements come from editData, or
            // an empty list when the map or its entry is missing; no other PhotoItem field is set
            // here.
            val photos = photoFiles.map { fileName ->
                PhotoItem(
                    fileName = fileName,
                    editElements = editData?.get(fileName) ?: emptyList()
                )
            }

            // updatedAt is not passed, so it equals createdAt, and defaultTextStyle stays null.
            return LiveNoteModel(
                id = id,
                name = name,
                coverFile = coverFile,
                photos = photos,
                orientation = orientation,
                aspectRatio = aspectRatio,
                defaultRadio = defaultRadio,
                size = size,
                createdAt = createdAt
            )
        }
    }
}

/**
 * 项目根目录: filesDir/projects/
 */
fun projectsRootDir(context: Context): File =
    File(context.filesDir, "projects")

/**
 * 项目专属目录: filesDir/projects/{id}/
 */
fun projectDir(context: Context, projectId: String): File =
    File(projectsRootDir(context), projectId)

/**
 * 将项目内部文件生成 FileProvider URI
 *
 * FileProvider 失败时降级为 file:// URI。
 */
fun projectFileUri(context: Context, projectId: String, relativePath: String): Uri {
    // relativePath is resolved against the project directory without checking that the file
    // exists.
    val file = File(projectDir(context, projectId), relativePath)
    return try {
        // The authority is the package name plus .fileprovider; getUriForFile throws when the file
        // lies outside the paths that provider declares, which sends control to the catch.
        FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
    } catch (e: Exception) {
        Log.w("ProjectFileUri", "FileProvider failed for $relativePath, using file:// URI", e)
        Uri.fromFile(file)
    }
}

/**
 * 根据图片原始比例和方向，计算画布内容区域的标准显示尺寸
 * 竖屏基准：宽 640，高限制 680
 * 横屏基准：宽 640，高限制 680
 * 内容区高 = 640 / aspectRatio，超出限制时按高 680 缩放宽度，保持原始比例
 */
fun calculateStandardContentSize(aspectRatio: Float, orientation: Orientation): GeometrySize {
    // A ratio of 0 or below is replaced by 2/3, which also keeps the divisions below away from
    // zero.
    val safeRatio = if (aspectRatio > 0) aspectRatio else 2f / 3f
    return when (orientation) {
        Orientation.VERTICAL -> {
            val naturalHeight = 640f / safeRatio
            // Example: ratio 2/3 gives a natural height of 960, above 680, so the size becomes
            // about 453.3 by 680; ratio 1 gives 640 by 640.
            if (naturalHeight <= 680f) {
                GeometrySize(640f, naturalHeight)
            } else {
                GeometrySize(680f * safeRatio, 680f)
            }
        }
        Orientation.HORIZONTAL -> {
            // 横屏：与竖屏相同的计算方式
            val naturalHeight = 640f / safeRatio
            if (naturalHeight <= 680f) {
                GeometrySize(640f, naturalHeight)
            } else {
                GeometrySize(680f * safeRatio, 680f)
            }
        }
    }
}
