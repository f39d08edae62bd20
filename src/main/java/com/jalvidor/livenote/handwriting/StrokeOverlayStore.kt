/*
 * Keeps a WebP image of each photo's handwritten strokes next to the photo in the project
 * directory, plus a ".rev" text file holding "revision,width,height". isValid accepts the image
 * only when that metadata matches the current stroke revision from
 * StrokeLayerBitmapCache.strokesRevisionFast and the layout size. bakeAndSave renders through
 * StrokeLayerBitmapCache.getOrRenderAsync and writes both files under one mutex. scheduleBake and
 * scheduleEnsureOverlays launch that work on a shared IO scope whose SupervisorJob keeps one
 * failed job from cancelling the others. An empty stroke list deletes both files instead of
 * baking.
 */
package com.jalvidor.livenote.handwriting

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import com.jalvidor.livenote.editElement.Stroke
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 手写笔画预烘焙图（WebP）。
 */
object StrokeOverlayStore {
    /**
     * Default maxEdgePx handed to the renderer by scheduleBake and bakeAndSave;
     * scheduleEnsureOverlays takes it from the caller with no default.
     */
    private const val BAKE_MAX_EDGE_PX = 768
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * One lock for every photo, so bakes of different photos also wait on each other.
     */
    private val bakeMutex = Mutex()

    /**
     * For example "a.jpg" maps to "a.jpg.strokes.webp" in projectDir.
     */
    fun overlayFile(projectDir: File, photoFileName: String): File =
        File(projectDir, "$photoFileName.strokes.webp")

    /**
     * For example "a.jpg.strokes.webp" maps to "a.jpg.strokes.webp.rev" in the same directory.
     */
    fun revisionFile(overlayFile: File): File =
        File(overlayFile.parentFile, "${overlayFile.name}.rev")

    fun isValid(
        overlayFile: File,
        revision: Int,
        layoutWidthPx: Int,
        layoutHeightPx: Int
    ): Boolean {
        // A missing or zero-length image fails even when the metadata matches.
        if (!overlayFile.isFile || overlayFile.length() <= 0L) return false
        val meta = readRevisionMeta(revisionFile(overlayFile)) ?: return false
        return meta.revision == revision &&
            meta.layoutWidthPx == layoutWidthPx &&
            meta.layoutHeightPx == layoutHeightPx
    }

    private fun readRevisionMeta(revFile: File): RevisionMeta? {
        if (!revFile.isFile) return null
        // For example "12,1080,1920" gives RevisionMeta(12, 1080, 1920); fields after the third
        // are ignored.
        val parts = revFile.readText().trim().split(',')
        if (parts.size < 3) return null
        // Any non-integer field yields null, which isValid treats as stale.
        val revision = parts[0].toIntOrNull() ?: return null
        val width = parts[1].toIntOrNull() ?: return null
        val height = parts[2].toIntOrNull() ?: return null
        return RevisionMeta(revision, width, height)
    }

    fun deleteOverlay(projectDir: File, photoFileName: String) {
        val file = overlayFile(projectDir, photoFileName)
        // Results of delete are ignored, so absent files are not an error.
        file.delete()
        revisionFile(file).delete()
    }

    fun scheduleBake(
        projectDir: File,
        photoFileName: String,
        strokes: List<Stroke>,
        layoutWidthPx: Int,
        layoutHeightPx: Int,
        density: Float,
        maxEdgePx: Int = BAKE_MAX_EDGE_PX
    ) {
        // Returns before the bake runs; the strokes list is read later on an IO thread.
        ioScope.launch {
            bakeAndSave(
                projectDir = projectDir,
                photoFileName = photoFileName,
                strokes = strokes,
                layoutWidthPx = layoutWidthPx,
                layoutHeightPx = layoutHeightPx,
                density = density,
                maxEdgePx = maxEdgePx
            )
        }
    }

    /** 后台修补过期/缺失的预烘焙文件。 */
    fun scheduleEnsureOverlays(
        projectDir: File,
        photos: List<Pair<String, List<Stroke>>>,
        layoutWidthPx: Int,
        layoutHeightPx: Int,
        density: Float,
        maxEdgePx: Int
    ) {
        ioScope.launch {
            // Photos are handled one after another inside a single coroutine.
            photos.forEach { (photoFileName, strokes) ->
                if (strokes.isEmpty()) {
                    deleteOverlay(projectDir, photoFileName)
                    return@forEach
                }
                val revision = StrokeLayerBitmapCache.strokesRevisionFast(strokes)
                val file = overlayFile(projectDir, photoFileName)
                // This check only skips work early; bakeAndSave repeats it under the lock.
                if (isValid(file, revision, layoutWidthPx, layoutHeightPx)) return@forEach
                bakeAndSave(
                    projectDir = projectDir,
                    photoFileName = photoFileName,
                    strokes = strokes,
                    layoutWidthPx = layoutWidthPx,
                    layoutHeightPx = layoutHeightPx,
                    density = density,
                    maxEdgePx = maxEdgePx
                )
            }
        }
    }

    suspend fun bakeAndSave(
        projectDir: File,
        photoFileName: String,
        strokes: List<Stroke>,
        layoutWidthPx: Int,
        layoutHeightPx: Int,
        density: Float,
        maxEdgePx: Int = BAKE_MAX_EDGE_PX
    ) {
        val overlay = overlayFile(projectDir, photoFileName)
        val revFile = revisionFile(overlay)
        // The empty case deletes without taking bakeMutex.
        if (strokes.isEmpty()) {
            overlay.delete()
            revFile.delete()
            return
        }

        val revision = StrokeLayerBitmapCache.strokesRevisionFast(strokes)
        // Bakes run one at a time: a save, the viewer's prefetch and its render all bake the same
        // page, and two at once wrote the same temp file, leaving a corrupt image that passed isValid.
        bakeMutex.withLock {
            // A bake queued behind an identical one finds valid files here and returns without
            // rendering; the return leaves bakeAndSave, and withLock releases the lock.
            if (isValid(overlay, revision, layoutWidthPx, layoutHeightPx)) return

            val bitmap = StrokeLayerBitmapCache.getOrRenderAsync(
                strokes,
                revision,
                layoutWidthPx,
                layoutHeightPx,
                density,
                maxEdgePx,
                false
            )
            saveBitmap(
                bitmap = bitmap,
                overlay = overlay,
                revision = revision,
                revFile = revFile,
                layoutWidthPx = layoutWidthPx,
                layoutHeightPx = layoutHeightPx
            )
        }
    }

    /** 先写入临时文件再替换目标文件；失败时删除临时文件。 */
    private fun saveBitmap(
        bitmap: ImageBitmap,
        overlay: File,
        revision: Int,
        revFile: File,
        layoutWidthPx: Int,
        layoutHeightPx: Int
    ) {
        // Every bake of one overlay uses this same temp name.
        val tmpFile = File(overlay.parentFile, "${overlay.name}.tmp")
        runCatching {
            FileOutputStream(tmpFile).use { out ->
                bitmap.asAndroidBitmap()
                    .compress(Bitmap.CompressFormat.WEBP_LOSSY, 88, out)
            }
            // The target is removed first, and if renameTo still fails, the temp file is copied
            // over the target and then deleted.
            if (overlay.exists()) overlay.delete()
            if (!tmpFile.renameTo(overlay)) {
                tmpFile.copyTo(overlay, overwrite = true)
                tmpFile.delete()
            }
            // Metadata is written last, after the image is in place.
            revFile.writeText("$revision,$layoutWidthPx,$layoutHeightPx")
        }.onFailure {
            // Only the temp file is removed; the exception is swallowed, so callers see no error.
            tmpFile.delete()
        }
    }

    /**
     * Parsed form of the ".rev" file that isValid compares field by field.
     */
    private data class RevisionMeta(
        val revision: Int,
        val layoutWidthPx: Int,
        val layoutHeightPx: Int
    )
}
