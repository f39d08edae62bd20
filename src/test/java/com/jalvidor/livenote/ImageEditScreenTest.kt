package com.jalvidor.livenote

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvidor.livenote.crop.CropType
import com.jalvidor.livenote.data.LiveNoteDataManager
import com.jalvidor.livenote.data.LiveNoteModel
import com.jalvidor.livenote.data.calculateStandardContentSize
import com.jalvidor.livenote.data.projectDir
import com.jalvidor.livenote.editElement.ElementType
import com.jalvidor.livenote.editElement.PenStyle
import com.jalvidor.livenote.handwriting.InkRulerGeometry
import com.jalvidor.livenote.handwriting.PenStyleSpec
import java.io.File
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Editor jobs 24-32: each test opens page 0 of a stored notebook in the editor by tapping it in the viewer
 * (the app is started on the notebook's project intent), works through the screen and reads the page back
 * from disk after Back saved it.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
class ImageEditScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var project: LiveNoteModel
    private var scenario: ActivityScenario<MainActivity>? = null
    private val page get() = calculateStandardContentSize(project.aspectRatio, project.orientation)

    @After fun closeApp() { scenario?.close() }

    private fun has(description: String) =
        compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

    private fun press(description: String) {
        compose.onNodeWithContentDescription(description).performClick()
        compose.waitForIdle()
    }

    /** Starts the app on the notebook's project intent, which shows it in the viewer, and opens the page grid. */
    private fun openViewer(newNotebook: Boolean = true) {
        if (newNotebook) project = storedNotebook("Edit", pages = 1)
        scenario = launchApp(projectIntent(project.id))
        showGrid()
    }

    /** The viewer opens (and comes back from the editor) as a flip book; its grid shows the pages flat. */
    private fun showGrid() {
        compose.waitUntil(5000) { has("Grid view") }
        press("Grid view")
    }

    /** Taps page 0 in the viewer's grid: the editor opens on it. */
    private fun editPage() {
        compose.onNodeWithContentDescription(PAGE).performClick()
        compose.waitUntil(5000) { has("Draw") }
    }

    /** Back saves the page and returns to the viewer. */
    private fun saveAndBack() {
        press("Back")
        showGrid()
    }

    private fun savedPage() = LiveNoteDataManager(appContext).loadDatas().first { it.id == project.id }.contentImages[0]

    /** Root position of a point in page units (the standard content size strokes and elements are kept in). */
    private fun at(x: Float, y: Float): Offset {
        val info = compose.onNodeWithContentDescription(PAGE).fetchSemanticsNode().layoutInfo
        return info.coordinates.localToRoot(Offset(x, y) * info.density.density)
    }

    /** One finger through [points] (root positions), with eight moves per leg. */
    private fun dragRoot(points: List<Offset>) {
        compose.onRoot().performTouchInput {
            down(points[0])
            points.zipWithNext { a, b -> for (i in 1..8) moveTo(a + (b - a) * (i / 8f)) }
            up()
        }
        compose.waitForIdle()
    }

    /** One finger through page points given as x, y, x, y... */
    private fun drag(vararg xy: Float) = dragRoot(xy.toList().chunked(2) { at(it[0], it[1]) })

    private fun tap(pagePoint: Offset) {
        val point = at(pagePoint.x, pagePoint.y)
        compose.onRoot().performTouchInput { click(point) }
        compose.mainClock.advanceTimeBy(500) // past the double-tap wait of the element's tap detector
    }

    /** Non-white pixels of page 0 as the viewer's grid draws it into the window: left half, right half. */
    private fun viewerInk(): Pair<Int, Int> {
        val r = compose.onNode(hasContentDescription(PAGE), useUnmergedTree = true).fetchSemanticsNode().boundsInWindow
        val shot = scenario!!.activity.screenshot()
        var left = 0
        var right = 0
        for (y in r.top.toInt() + 4 until r.bottom.toInt() - 4) for (x in r.left.toInt() + 4 until r.right.toInt() - 4) {
            val p = shot.getPixel(x, y)
            if (Color.red(p) + Color.green(p) + Color.blue(p) < 600) if (x < r.center.x) left++ else right++
        }
        return left to right
    }

    @Test
    fun drawWithEachPenStyleSavesStrokesTheViewerShows() {
        openViewer()
        val blank = viewerInk()
        editPage()
        press("Draw")
        PenStyleSpec.builtInStyles.forEachIndexed { i, style ->
            press(PenStyleSpec.spec(style).displayName)
            drag(60f, 80f + 80f * i, 380f, 80f + 80f * i)
        }
        val (press, lift) = at(20f, 120f) to at(30f, 120f)
        compose.onRoot().performTouchInput { down(press); moveTo(lift); up() } // a tick
        saveAndBack()
        val strokes = savedPage().strokes
        assertEquals(PenStyleSpec.builtInStyles + PenStyleSpec.builtInStyles.last(), strokes.map { it.style })
        // A stroke starts at its press point, and the tick keeps both of its points.
        assertEquals(0f, (strokes[0].points.first() - Offset(60f, 80f)).getDistance(), 1f)
        assertEquals(2, strokes.last().points.size)
        assertEquals(0f, (strokes.last().points.first() - Offset(20f, 120f)).getDistance(), 1f)
        compose.waitUntil(10_000) { viewerInk().let { it.first + it.second } > blank.first + blank.second + 200 }
    }

    @Test
    fun eraseSplitsAStrokeInPathModeAndRemovesWholeStrokesWithinTheRadius() {
        openViewer()
        editPage()
        press("Draw")
        for (y in listOf(150f, 300f, 450f)) drag(60f, y, 300f, y)
        press("Eraser")
        press("Eraser") // a second tap shows the options
        drag(180f, 100f, 180f, 200f) // path mode (default): cuts the first stroke
        compose.onNodeWithText("Erase stroke").performClick()
        drag(60f, 325f, 300f, 325f) // 25 away from the second stroke: outside the 12 dp radius
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        drag(60f, 475f, 300f, 475f) // 25 away from the third stroke: inside 40 dp
        saveAndBack()
        val rows = savedPage().strokes.groupBy { (it.points.first().y / 10).toInt() * 10 }
        assertEquals(listOf(150, 300), rows.keys.sorted())
        assertEquals(2, rows.getValue(150).size)
        assertTrue(rows.getValue(150).flatMap { it.points }.all { abs(it.x - 180f) > 5f })
        assertEquals(1, rows.getValue(300).size)
    }

    @Test
    fun undoRedoAndClear() {
        openViewer()
        editPage()
        press("Draw")
        drag(60f, 150f, 300f, 150f)
        drag(60f, 400f, 300f, 400f)
        press("Undo")
        press("Redo")
        press("Undo")
        press("Clear strokes")
        compose.onNodeWithText("清空").performClick()
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Redo").assertIsNotEnabled()
        press("Undo") // brings back what the clear removed
        saveAndBack()
        val strokes = savedPage().strokes
        assertEquals(1, strokes.size)
        assertEquals(150f, strokes[0].points.first().y, 2f)
    }

    @Test
    fun withTheRulerOnAStrokeFollowsItsEdge() {
        openViewer()
        editPage()
        press("Draw")
        press("Ruler") // lies across the middle of the page
        val cy = page.height / 2
        drag(60f, cy + 10f, 100f, cy + 14f, 140f, cy + 4f, 180f, cy + 12f)
        saveAndBack()
        val stroke = savedPage().strokes.single()
        val edge = cy + InkRulerGeometry.BODY_HALF_WIDTH_DP + InkRulerGeometry.DRAWING_OUTSET_DP
        stroke.points.forEach { assertEquals(edge, it.y, 0.5f) }
        assertTrue(stroke.points.last().x - stroke.points.first().x > 100f)
    }

    @Test
    fun lassoMovesStrokesAndTheViewerShowsThemAtTheNewPlace() {
        openViewer()
        val blank = viewerInk()
        editPage()
        press("Draw")
        press(PenStyleSpec.spec(PenStyle.CRAYON).displayName)
        drag(40f, 300f, 200f, 300f)
        saveAndBack()
        val before = savedPage().strokes.single()
        compose.waitUntil(10_000) { viewerInk().first > blank.first + 60 }
        editPage()
        press("Draw")
        press("Lasso")
        drag(20f, 250f, 220f, 250f, 220f, 350f, 20f, 350f, 20f, 255f)
        drag(120f, 300f, 340f, 300f) // drags the selection 220 to the right
        saveAndBack()
        val after = savedPage().strokes.single()
        assertEquals(220f, after.points.first().x - before.points.first().x, 4f)
        compose.waitUntil(10_000) { viewerInk().let { it.first < blank.first + 10 && it.second > blank.second + 60 } }
    }

    @Test
    fun penPresetsAreAddedChangedDeletedAndKeptAcrossARestart() {
        openViewer()
        editPage()
        press("Draw")
        press(PenStyleSpec.spec(PenStyle.PEN).displayName) // the selected pen: opens its settings
        press("New pen")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        press("New pen")
        press("Delete pen")
        assertTrue(has("笔8") && !has("笔9"))
        scenario!!.close()
        openViewer(newNotebook = false)
        editPage()
        press("Draw")
        assertTrue(has("笔8") && !has("笔9"))
        press("笔8")
        drag(60f, 150f, 300f, 150f)
        saveAndBack()
        val stroke = savedPage().strokes.single()
        assertEquals(10f, stroke.width, 0.01f)
        assertEquals(PenStyle.PEN, stroke.style)
    }

    @Test
    fun textElementIsTypedStyledMovedResizedRotatedAndDeleted() {
        openViewer()
        editPage()
        press("Add")
        compose.onNodeWithText("Text").performClick()
        val center = Offset(page.width / 2, page.height / 2)
        tap(center) // the new element is selected: a tap starts typing
        compose.onNode(hasSetTextAction()).performTextInput("Hello")
        press("Done")
        press("Larger text")
        // Grabbed left of the middle: the 48 dp touch targets of the 16 dp top and bottom resize handles cover the middle.
        drag(center.x - 50f, center.y, center.x + 10f, center.y + 80f)
        val scale = at(1f, 0f).x - at(0f, 0f).x
        fun corner() = compose.onNodeWithContentDescription("Delete").fetchSemanticsNode().boundsInRoot.center
        fun width() = compose.onNodeWithText("Hello").fetchSemanticsNode().boundsInRoot.width
        dragRoot(listOf(corner() + Offset(width(), 20f * scale), corner() + Offset(width() + 80f * scale, 20f * scale))) // right handle
        val rotateHandle = corner() + Offset(width() / 2, -22f * scale)
        dragRoot(listOf(rotateHandle, corner() + Offset(width() + 100f * scale, 20f * scale)))
        saveAndBack()
        val text = savedPage().editElements.single()
        assertEquals("Hello", text.content)
        assertEquals(18f, text.fontSize)
        assertTrue(text.position.x > (page.width - 200f) / 2 + 30f && text.position.y > (page.height - 40f) / 2 + 40f)
        assertTrue(text.size.width > 240f)
        assertTrue(abs(text.rotation) > 20f)
        editPage()
        tap(text.position + Offset(text.size.width / 2, text.size.height / 2)) // a stored element is selected by a tap
        press("Delete")
        saveAndBack()
        assertTrue(savedPage().editElements.isEmpty())
    }

    @Test
    fun pickedImageIsCroppedToACircle() {
        openViewer()
        editPage()
        press("Add")
        compose.onNodeWithText("Image").performClick()
        compose.waitForIdle()
        val photo = png("photo.png", 300, 300, Color.BLUE)
        scenario!!.activity.answerPicker(Intent().setData(photo))
        compose.waitUntil(5000) { has("Done") }
        // The shape list: DRAW, CIRCLE, ...
        compose.onAllNodes(hasClickAction() and hasParent(SemanticsMatcher.keyIsDefined(SemanticsActions.ScrollToIndex)))[1]
            .performClick()
        press("Done")
        saveAndBack()
        val image = savedPage().editElements.single()
        assertEquals(ElementType.IMAGE to CropType.CIRCLE, image.type to image.cropShape)
        val cropped = BitmapFactory.decodeFile(File(projectDir(appContext, project.id), image.content).path)
        assertEquals(0, Color.alpha(cropped.getPixel(1, 1)))
        assertEquals(Color.BLUE, cropped.getPixel(cropped.width / 2, cropped.height / 2))
    }

    @Test
    fun stickerIsAddedFromThePicker() {
        openViewer()
        editPage()
        press("Add")
        compose.onNodeWithText("Sticker").performClick()
        press("SpeechBubble1")
        assertTrue(has("编辑图片"))
        saveAndBack()
        assertEquals(ElementType.IMAGE to "res://speechbubble1", savedPage().editElements.single().let { it.type to it.content })
    }

    private companion object {
        /** The page image's description in ImageWithOverlay. */
        const val PAGE = "图片"
    }
}
