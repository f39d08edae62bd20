/*
 * Exercises LiveNoteDataManager against the Robolectric app's files directory. Saving writes an
 * index plus one project.json per project, and loading reads them back in index order. A legacy
 * projects.json is converted once. Delete, reorder and update each rewrite the stored list. The
 * last test covers how LiveNoteViewModel keeps the page flip mode in shared preferences and maps
 * the older flip keys onto it.
 */
package com.jalvidor.livenote.data

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvidor.livenote.editElement.EditableElement
import com.jalvidor.livenote.editElement.ElementType
import com.jalvidor.livenote.editElement.Stroke
import com.jalvidor.livenote.handwriting.toSamples
import com.jalvidor.livenote.sync.SyncTombstoneStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The storage rules the notebook jobs rest on (issue 3): index + one file per project, legacy migration, delete, reorder, update. */
@RunWith(AndroidJUnit4::class)
class LiveNoteDataManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val manager = LiveNoteDataManager(context)
    /**
     * Fixed createdAt and an empty cover keep the models alike, so only what a test changes
     * varies.
     */
    private fun model(name: String) = LiveNoteModel(name = name, coverFile = "", createdAt = 1000)

    @Test
    fun projectsAreSavedAsAnIndexAndOneFileEachAndLoadBackUnchanged() {
        val stroke = Stroke(samples = listOf(Offset(1f, 2f), Offset(30f, 40f)).toSamples(), color = Color.Red, width = 2f, id = "s")
        // Strokes, a stroke layer, a text style and a custom size make the round trip cover nested
        // photo data, not just top-level fields.
        val a = LiveNoteModel(
            name = "A", coverFile = "THEME:Classic", orientation = Orientation.HORIZONTAL, aspectRatio = 1.5f,
            size = Size(300, 200), createdAt = 1000, updatedAt = 2000, defaultTextStyle = TextStyle(fontSize = 20f),
            photos = listOf(PhotoItem("p.png", strokes = listOf(stroke), strokeLayer = StrokeLayer.AboveContent)),
        )
        val b = model("B")
        manager.saveToDisk(listOf(a, b))

        assertTrue(File(context.filesDir, "projects/${a.id}/project.json").isFile)
        // The index keeps the save order, a then b.
        assertEquals(listOf(a.id, b.id), ProjectStorage.readIndex(context, LiveNoteGson.create())!!.projects.map { it.id })
        // Data class equality means every field, strokes included, came back as saved.
        assertEquals(listOf(a, b), manager.loadDatas())

        // An index entry whose project.json is gone is left out of the list.
        ProjectStorage.deleteProject(context, b.id)
        assertEquals(listOf(a), manager.loadDatas())
    }

    @Test
    fun legacyProjectsJsonIsMigratedOnceWithImagePathsMadeFileNames() {
        // The sticker lives outside any project folder; migration has to bring it into the project
        // and keep only its file name.
        val sticker = File(context.cacheDir, "sticker.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val element = EditableElement("e", ElementType.IMAGE, sticker.absolutePath, Offset(1f, 2f), androidx.compose.ui.geometry.Size(10f, 10f))
        val legacy = File(context.filesDir, "projects.json")
        legacy.writeText(
            """[{"id":"old","name":"Old","coverFile":"a.jpg","photoFiles":["a.jpg","b.jpg"],"orientation":"HORIZONTAL",
               "aspectRatio":1.5,"createdAt":5,"editData":{"b.jpg":[${LiveNoteGson.create().toJson(element)}]}}]"""
        )

        // No index exists yet and the legacy file does, so this first load runs the migration.
        val loaded = manager.loadDatas().single()
        assertEquals(listOf("a.jpg", "b.jpg"), loaded.photoFiles)
        assertEquals(Orientation.HORIZONTAL, loaded.orientation)
        // The legacy record has no updatedAt, so it takes createdAt, 5.
        assertEquals(5L, loaded.updatedAt)
        // editData was keyed by b.jpg, the second photo, so the element lands on photos[1] with
        // its absolute path cut to the bare name.
        assertEquals("sticker.png", loaded.photos[1].editElements.single().content)
        assertTrue(File(projectDir(context, "old"), "sticker.png").isFile)
        assertFalse(legacy.exists())
        assertTrue(File(context.filesDir, "projects.json.bak").isFile)
        // A second load reads the migrated index and yields the same model, so the migration did
        // not run again.
        assertEquals(listOf(loaded), manager.loadDatas())
    }

    @Test
    fun deleteRemovesTheProjectAndItsFilesAndLeavesATombstone() {
        val keep = model("Keep")
        val gone = model("Gone")
        manager.saveToDisk(listOf(keep, gone))
        // An extra file in the folder checks that delete removes the whole directory, not just
        // project.json.
        File(projectDir(context, gone.id), "photo_0.jpg").writeBytes(byteArrayOf(1))

        manager.deleteProject(gone.id)

        assertEquals(listOf(keep), manager.loadDatas())
        assertFalse(projectDir(context, gone.id).exists())
        // The tombstone is keyed by the project's folder path with a trailing slash.
        assertTrue(SyncTombstoneStore.load(context).entries.containsKey("projects/${gone.id}/"))
    }

    @Test
    fun reorderAndUpdateRewriteTheStoredList() {
        val (a, b, c) = listOf(model("A"), model("B"), model("C"))
        manager.saveToDisk(listOf(a, b, c))

        // The unknown id is dropped, and the listed ids set the order c, a, b.
        manager.reorderProjects(listOf(c.id, "unknown", a.id, b.id))
        assertEquals(listOf(c.id, a.id, b.id), manager.loadDatas().map { it.id })

        // A model whose id is not stored is not added, and updateProject reports false.
        assertFalse(manager.updateProject(model("Not stored")))
        assertTrue(manager.updateProject(a.copy(name = "A2", defaultRadio = true, coverFile = "STYLE:GRADIENT:1")))
        val updated = manager.loadDatas().single { it.id == a.id }
        // updatedAt is taken from the result because the manager sets it itself; every other field
        // must equal the copy.
        assertEquals(a.copy(name = "A2", defaultRadio = true, coverFile = "STYLE:GRADIENT:1", updatedAt = updated.updatedAt), updated)
        assertTrue(updated.updatedAt > a.updatedAt)
        // Updating in place keeps the reordered position.
        assertEquals(listOf(c.id, a.id, b.id), manager.loadDatas().map { it.id })
    }

    @Test
    fun pageFlipModeIsStoredAndLegacyFlipSettingsAreMapped() {
        val prefs = context.getSharedPreferences("live_note_prefs", Context.MODE_PRIVATE)
        // A fresh LiveNoteViewModel reads the preferences again, so the second instance proves the
        // mode was persisted.
        LiveNoteViewModel(context).setPageFlipMode(PageFlipMode.FlatBrowse)
        assertEquals(PageFlipMode.FlatBrowse, LiveNoteViewModel(context).pageFlipMode.value)

        // clear removes page_flip_mode, so the legacy keys are consulted: PaperSpine with Browse
        // maps to GorgeousBrowse.
        prefs.edit().clear().putString("flip_style", "PaperSpine").putString("flip_degree_mode", "Browse").commit()
        assertEquals(PageFlipMode.GorgeousBrowse, LiveNoteViewModel(context).pageFlipMode.value)

        // An unknown stored mode falls back to the default without looking at the legacy keys.
        prefs.edit().putString("page_flip_mode", "Removed").commit()
        assertEquals(PageFlipMode.DEFAULT, LiveNoteViewModel(context).pageFlipMode.value)
    }
}
