/*
 * Drives the app's own UI under Robolectric to check notebook creation from picked images, a
 * generated PDF and the bundled templates, cover-menu edits, PDF export with sharing, and a ZIP
 * export and import round trip. Each test launches MainActivity, and some first store a notebook
 * through LiveNoteDataManager. It then clicks menu items by their string resources and answers the
 * system picker by calling answerPicker on the activity. Because the app imports off the main
 * thread, it waits on the view model's projects list before checking the files under projectDir.
 */
package com.jalvidor.livenote

import android.content.ClipData
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvidor.livenote.data.LiveNoteDataManager
import com.jalvidor.livenote.data.LiveNoteViewModel
import com.jalvidor.livenote.data.projectDir
import com.jalvidor.livenote.editElement.Stroke
import com.jalvidor.livenote.handwriting.toSamples
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Home jobs 6-8 and 11-14: new notebooks from images / a PDF / templates, meta edit, PDF export, ZIP export and import. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotebookTest {
    /**
     * An empty rule launches nothing itself, so tests can write stored notebooks before launch()
     * starts the activity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Must run before vm or answerPicker is used, because activity is lateinit; waitForIdle lets
     * the first composition finish.
     */
    private fun launch() { scenario = launchApp(); activity = scenario.activity; compose.waitForIdle() }

    @After
    fun closeApp() = scenario.close()

    /**
     * Each read builds a new provider, but on the same activity store it returns the same
     * LiveNoteViewModel instance.
     */
    private val vm get() = ViewModelProvider(activity)[LiveNoteViewModel::class.java]

    /** Waits in real time, letting the main thread run, for work the app does off it. */
    private fun awaitApp(condition: () -> Boolean) = compose.waitUntil(15000) { compose.waitForIdle(); condition() }

    /**
     * Opens the create menu and checks that it opened, using the image-import entry as a marker,
     * before clicking the requested item.
     */
    private fun chooseCreate(item: Int) {
        compose.onNodeWithText(text(R.string.create_new)).performClick()
        compose.onNodeWithText(text(R.string.import_images)).assertExists()
        compose.onNodeWithText(text(item)).performClick()
        compose.waitForIdle()
    }

    /**
     * The sheet counts as open once an editable field holds the given name and the default-ratio
     * label is present.
     */
    private fun assertMetaSheetShows(name: String) {
        awaitApp { compose.onAllNodes(hasSetTextAction() and hasText(name)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text(R.string.cover_default_ratio)).assertExists()
    }

    @Test
    fun newNotebookFromPickedImages() {
        launch()
        val uris = listOf(png("a.png", 300, 200, android.graphics.Color.RED), png("b.png", 300, 200, android.graphics.Color.GREEN), png("c.png", 200, 300, android.graphics.Color.BLUE))
        chooseCreate(R.string.import_images)
        // A multi-pick result arrives as ClipData: the first URI builds the clip and the rest are
        // appended in order, which is why photos are zipped with uris by position.
        activity.answerPicker(Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } })

        awaitApp { vm.projects.value.isNotEmpty() }
        // single() also asserts that exactly one project was created.
        val project = vm.projects.value.single()
        assertEquals(3, project.photos.size)
        project.photos.zip(uris).forEach { (photo, uri) ->
            assertTrue(File(projectDir(activity, project.id), photo.fileName).readBytes().contentEquals(File(uri.path!!).readBytes()))
        }
        assertEquals(1.5f, project.aspectRatio)
        // The new cover is a theme key, not one of the imported photos.
        assertTrue(project.coverFile.startsWith("THEME:"))
        assertMetaSheetShows(text(R.string.new_project))
    }

    @Test
    fun newNotebookFromPdfRendersEachPage() {
        launch()
        // Builds a PDF with PDFBox: three 200x300 pages, each filled entirely with one colour, so
        // each page's order can be checked from its centre pixel.
        val pdf = File(appContext.cacheDir, "three.pdf")
        PDDocument().use { doc ->
            listOf(java.awt.Color.RED, java.awt.Color.GREEN, java.awt.Color.BLUE).forEach { color ->
                val page = PDPage(PDRectangle(200f, 300f)).also { doc.addPage(it) }
                PDPageContentStream(doc, page).use { it.setNonStrokingColor(color); it.addRect(0f, 0f, 200f, 300f); it.fill() }
            }
            doc.save(pdf)
        }
        chooseCreate(R.string.import_pdf)
        activity.answerPicker(Intent().setData(Uri.fromFile(pdf)))

        awaitApp { vm.projects.value.isNotEmpty() }
        val project = vm.projects.value.single()
        assertEquals(listOf("page_1.png", "page_2.png", "page_3.png"), project.photoFiles)
        val pixels = project.photoFiles.map { name ->
            val bitmap = BitmapFactory.decodeFile(File(projectDir(activity, project.id), name).path)
            // 200 / 300 gives about 0.667, whatever scale the pages are rendered at; the 0.01
            // tolerance absorbs rounding of pixel sizes.
            assertEquals(2f / 3f, bitmap.width.toFloat() / bitmap.height, 0.01f)
            bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
        }
        assertEquals(listOf(android.graphics.Color.RED, android.graphics.Color.GREEN, android.graphics.Color.BLUE), pixels)
        assertEquals(2f / 3f, project.aspectRatio, 0.001f)
        assertTrue(project.coverFile.startsWith("THEME:"))
        assertMetaSheetShows(text(R.string.new_project))
    }

    @Test
    fun newNotebookFromEachBuiltInTemplate() {
        launch()
        // Each pass adds one project, so after pass i the list should hold i + 1, and last() is
        // taken as the newest.
        listOf("MonthlyPlog-White", "MonthlyPlog-Black", "MonthlyPlog-Gray", "MonthlyPlog-Paper", "WeeklyPlog").forEachIndexed { i, template ->
            chooseCreate(R.string.import_builtin_template)
            // Each template's row lays out its name, then its "use" button.
            val list = compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText(text(R.string.template_use))))
            list.performScrollToNode(hasText(template))
            val rows = list.onChildren()
            rows[rows.fetchSemanticsNodes().indexOfFirst { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == template } == true } + 1].performClick()

            awaitApp { vm.projects.value.size == i + 1 }
            val project = vm.projects.value.last()
            // The expected page count and first-page shape come from the same asset, read with
            // PDFBox as media boxes in points.
            val pages = Loader.loadPDF(activity.assets.open("$template.pdf").readBytes()).use { doc -> doc.pages.map { it.mediaBox } }
            assertEquals(pages.size, project.photos.size)
            val bitmap = BitmapFactory.decodeFile(File(projectDir(activity, project.id), project.photoFiles[0]).path)
            assertEquals(pages[0].width / pages[0].height, bitmap.width.toFloat() / bitmap.height, 0.01f)
            assertTrue(project.coverFile.startsWith("THEME:"))
            assertMetaSheetShows(project.name)
            // Closes the meta sheet so the next pass can reach the create menu again.
            Espresso.pressBack()
            compose.waitForIdle()
        }
    }

    @Test
    fun editTitleDefaultRatioAndCover() {
        // Written before launch so the shelf shows it; the test relies on the notebook having at
        // least two photos, since it uses photoFiles[1].
        storedNotebook("Trip")
        launch()
        openCoverMenu(R.string.edit_cover_title)
        compose.onNode(hasSetTextAction() and hasText("Trip")).performTextReplacement("Holiday")
        // The IME action commits the replaced title.
        compose.onNode(hasSetTextAction()).performImeAction()
        // The clickable sibling of the default-ratio label that is not a text field; clicking it
        // is expected to set defaultRadio to true.
        compose.onNode(hasClickAction() and !hasSetTextAction() and hasAnySibling(hasText(text(R.string.cover_default_ratio)))).performClick()
        compose.onAllNodes(hasScrollAction() and hasAnySibling(hasText(text(R.string.cover_from_image))))[1].onChildren()[1].performClick()
        compose.waitForIdle()

        // A fresh data manager reads storage, so the asserts prove the edits were persisted and
        // not only held in memory.
        val stored = LiveNoteDataManager(appContext).loadDatas().single()
        assertEquals("Holiday", stored.name)
        assertTrue(stored.defaultRadio)
        assertEquals(stored.photoFiles[1], stored.coverFile)
    }

    @Test
    fun exportPdfDrawsCoverAndStrokesAndSharesIt() {
        val data = LiveNoteDataManager(appContext)
        // A blue cover and a white page, both 300x200, stored without the UI.
        val project = data.createProject("Trip", listOf(png("cover.png", 300, 200, android.graphics.Color.BLUE), png("page.png", 300, 200, android.graphics.Color.WHITE)))
        data.updateProject(project.copy(coverFile = project.photoFiles[0]))
        // A horizontal red stroke from x 100 to 540 at y 200, 20 wide, drawn on the white page.
        val stroke = Stroke(samples = listOf(Offset(100f, 200f), Offset(540f, 200f)).toSamples(), color = Color.Red, width = 20f)
        data.updateProjectEditData(project.id, project.photoFiles[1], emptyList(), listOf(stroke))
        launch()

        openCoverMenu(R.string.export_pdf)
        awaitApp { shadowOf(activity).peekNextStartedActivity() != null }
        // The share is wrapped in a chooser, and its EXTRA_INTENT holds the ACTION_SEND intent.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val pdf = File(activity.cacheDir, "exported_pdfs").listFiles()!!.single()
        assertEquals(Intent.ACTION_SEND to "application/pdf", send.action to send.type)
        // Expected FileProvider URI: authority packageName.fileprovider, path exported_pdfs, then
        // the encoded file name.
        assertEquals(Uri.parse("content://${activity.packageName}.fileprovider/exported_pdfs/${Uri.encode(pdf.name)}"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        Loader.loadPDF(pdf).use { doc ->
            // The cover photo is the cover page and is left out of the content pages.
            assertEquals(2, doc.numberOfPages)
            val cover = PDFRenderer(doc).renderImage(0)
            assertEquals(0xFF0000FF.toInt(), cover.getRGB(cover.width / 2, cover.height / 2))
            val page = PDFRenderer(doc).renderImage(1)
            // (320, 200) lies on the stroke between x 100 and 540; (320, 300) is 100 below, past
            // its half width of 10, so it shows the white page.
            assertEquals(0xFFFF0000.toInt(), page.getRGB(320, 200))
            assertEquals(0xFFFFFFFF.toInt(), page.getRGB(320, 300))
        }
    }

    @Test
    fun zipExportThenImportFromSettingsRoundTrips() {
        val original = storedNotebook("Trip")
        val stroke = Stroke(samples = listOf(Offset(10f, 20f), Offset(50f, 60f)).toSamples(), color = Color.Red, width = 4f)
        // Edit data on the second photo, so the ZIP must carry strokes as well as images.
        LiveNoteDataManager(appContext).updateProjectEditData(original.id, original.photoFiles[1], emptyList(), listOf(stroke))
        launch()
        val saved = vm.projects.value.single()

        // The same file URI serves as the export target and the import source.
        val zip = Uri.fromFile(File(appContext.cacheDir, "Trip.zip"))
        openCoverMenu(R.string.export_long_note)
        activity.answerPicker(Intent().setData(zip))
        compose.onNodeWithContentDescription(text(R.string.settings)).performClick()
        compose.onNodeWithText(text(R.string.settings_import_note)).performClick()
        activity.answerPicker(Intent().setData(zip))

        awaitApp { vm.projects.value.size == 2 }
        val imported = vm.projects.value.single { it.id != saved.id }
        // Import gives the copy a new id and createdAt; every other field must match.
        assertEquals(saved.copy(id = imported.id, createdAt = imported.createdAt), imported)
        saved.photoFiles.forEach { name ->
            assertTrue(File(projectDir(activity, saved.id), name).readBytes().contentEquals(File(projectDir(activity, imported.id), name).readBytes()))
        }
    }

    /**
     * onNode needs exactly one match, so this fails if more than one node has the Button role on
     * the shelf.
     */
    private fun openCoverMenu(item: Int) {
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        compose.onNodeWithText(text(item)).performClick()
        compose.waitForIdle()
    }
}
