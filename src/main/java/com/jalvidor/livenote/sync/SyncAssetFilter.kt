/*
 * Decides which files and model fields take part in sync: named metadata and sync bookkeeping
 * files pass, while blank names, virtual references and stroke-image caches are dropped. Path
 * checks reduce to the last path segment, and collectAssetFileNames runs a project's cover, photos
 * and image elements through localImageFileName to build the upload set.
 */
package com.jalvidor.livenote.sync

import com.jalvidor.livenote.data.LiveNoteModel
import com.jalvidor.livenote.editElement.ElementType
import java.io.File

/**
 * 判断模型中的媒体字段和文件路径是否应参与同步（排除虚拟引用与临时文件）
 */
object SyncAssetFilter {
    private const val STROKE_OPTIMIZED_SUFFIX = ".strokes.webp"
    private const val STROKE_OPTIMIZED_REVISION_SUFFIX = ".strokes.webp.rev"
    private const val STROKE_OPTIMIZED_TEMP_SUFFIX = ".strokes.webp.tmp"

    /**
     * Matching is by suffix, so "a.strokes.webp.tmp" is excluded while "a.webp" is not.
     */
    fun isExcludedTempFile(fileName: String): Boolean =
        fileName.endsWith(STROKE_OPTIMIZED_SUFFIX) ||
            fileName.endsWith(STROKE_OPTIMIZED_REVISION_SUFFIX) ||
            fileName.endsWith(STROKE_OPTIMIZED_TEMP_SUFFIX)

    fun isExcludedTempPath(relativePath: String): Boolean =
        isExcludedTempFile(relativePath.substringAfterLast('/'))

    fun isVirtualAssetReference(value: String): Boolean =
        value.startsWith("THEME:") ||
            value.startsWith("STYLE:") ||
            value.startsWith("res://") ||
            value.startsWith("content://")

    fun isSyncableFileName(fileName: String): Boolean {
        if (fileName.isBlank()) return false
        if (isVirtualAssetReference(fileName)) return false
        if (isExcludedTempFile(fileName)) return false
        return true
    }

    fun isSyncableRelativePath(relativePath: String): Boolean {
        val fileName = relativePath.substringAfterLast('/')
        // index.json passes only as the whole path, so only at the root, while project.json and
        // the two sync files pass in any folder.
        return when (relativePath) {
            "index.json" -> true
            else -> when (fileName) {
                "project.json",
                ".sync_manifest.json",
                ".sync_tombstones.json" -> true
                else -> isSyncableFileName(fileName)
            }
        }
    }

    /**
     * 从模型字段提取需要同步上传的本地图片文件名；不含 THEME: / STYLE: / res:// / content:// 等虚拟引用
     */
    fun localImageFileName(content: String): String? {
        if (content.isBlank() || isVirtualAssetReference(content)) return null
        return when {
            content.startsWith("file://") -> File(content.removePrefix("file://")).name.ifBlank { null }
            content.startsWith("/") -> File(content).name.ifBlank { null }
            else -> content
        }?.takeIf { isSyncableFileName(it) }
    }

    fun collectAssetFileNames(project: LiveNoteModel): Set<String> {
        // A linked set drops duplicate names while keeping first-seen order.
        val names = linkedSetOf<String>()
        localImageFileName(project.coverFile)?.let { names.add(it) }
        project.photos.forEach { photo ->
            localImageFileName(photo.fileName)?.let { names.add(it) }
            photo.editElements.forEach { el ->
                if (el.type == ElementType.IMAGE) {
                    localImageFileName(el.content)?.let { names.add(it) }
                }
            }
        }
        return names.toSet()
    }
}
