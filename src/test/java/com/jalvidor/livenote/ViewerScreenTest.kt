package com.jalvidor.livenote

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvidor.livenote.data.LiveNoteDataManager
import com.jalvidor.livenote.data.LiveNoteModel
import com.jalvidor.livenote.data.projectDir
import com.jalvidor.livenote.editElement.EditableElement
import com.jalvidor.livenote.editElement.ElementType
import com.jalvidor.livenote.premium.PremiumViewModel
import java.io.File
import kotlin.math.round
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The viewer (jobs 17-22), reached as a user does: a notebook stored through the data manager, opened from
 * the shelf. Its photos are portrait, so the book is vertical (two pages per spread); page i carries the
 * text "page i", which shows wherever that photo is drawn (flip page, grid thumbnail, editor).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewerScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun settle(ms: Long = 2000) { compose.mainClock.advanceTimeBy(ms); compose.waitForIdle() }
    private fun savedPhotos() = LiveNoteDataManager(appContext).loadDatas().single().photoFiles
    private val flipView get() = compose.onNode(hasScrollAction() and SemanticsMatcher.keyNotDefined(SemanticsActions.ScrollToIndex))
    /** How far the book is turned: 0 at the cover, 1 at the last spread. */
    private fun turned() = flipView.fetchSemanticsNode().config[SemanticsProperties.HorizontalScrollAxisRange].let { it.value() / it.maxValue() }
    private fun counter() = compose.onNode(hasText("/", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
    private fun swipeForward() { flipView.performTouchInput { swipeLeft() }; settle() }
    private fun tiles() = compose.onAllNodes(hasClickAction() and hasContentDescription("图片"))
    private fun inEditor() = compose.onAllNodesWithContentDescription(text(R.string.editor_draw)).fetchSemanticsNodes().isNotEmpty()

    /** The premium sheet flag is app-wide: closed before and after each test. */
    @Before @After fun noPremiumSheet() { PremiumViewModel.showPremium.value = false }

    private fun openNotebook(pages: Int): LiveNoteModel {
        val book = storedNotebook("Book", pages)
        val data = LiveNoteDataManager(appContext)
        book.photos.forEachIndexed { i, photo ->
            val text = EditableElement("t$i", ElementType.TEXT, "page $i", Offset(10f, 10f), Size(120f, 40f))
            data.updateProjectEditData(book.id, photo.fileName, listOf(text), emptyList())
        }
        scenario = launchApp()
        compose.waitForIdle()
        compose.onNode(hasClickAction() and hasParent(hasScrollAction())).performClick()
        settle()
        return book
    }

    @Test
    fun flipBookTapsOpenTheEditorAndTheReopenedBookKeepsItsPage() {
        openNotebook(3)
        // The intro turned the cover: the counter names the first spread.
        assertEquals("2/3", counter())
        swipeForward()
        assertEquals(1f, turned())
        val page = counter()
        // The right page of the last spread is blank (3 pages): a tap there opens nothing.
        flipView.performTouchInput { click(Offset(width * 0.75f, centerY)) }
        settle()
        assertFalse(inEditor())
        // The left page is photo 2 (the back of leaf 1): a tap opens the editor on contentImages[2].
        compose.onAllNodesWithContentDescription(text(R.string.image_index, 1))[0].performSemanticsAction(SemanticsActions.OnClick)
        settle()
        assertTrue(inEditor())
        compose.onNodeWithText("page 2").assertExists()
        compose.onAllNodesWithText("page 1").assertCountEquals(0)
        pressBack()
        settle()
        assertFalse(inEditor())
        assertEquals(page, counter())
        assertEquals(1f, turned())
    }

    @Test
    fun premiumFlipModeShowsThePaywallToAnUnpaidReader() {
        assertFalse(PremiumViewModel.isProAccount.value)
        openNotebook(4)
        swipeForward()
        compose.onAllNodesWithText(text(R.string.flip_premium_unlock_button)).assertCountEquals(0)
        compose.onNodeWithText(text(R.string.page_flip_mode_standard)).performClick()
        compose.onAllNodes(isSelectable())[1].performClick() // Gorgeous 3D
        compose.onNodeWithText(text(R.string.ok)).performClick()
        settle()
        compose.onNodeWithText(text(R.string.page_flip_mode_gorgeous_3d)).assertExists()
        assertEquals("Gorgeous3D", appContext.getSharedPreferences("live_note_prefs", Context.MODE_PRIVATE).getString("page_flip_mode", null))
        swipeForward()
        swipeForward()
        compose.onNodeWithText(text(R.string.flip_premium_overlay)).assertExists()
        compose.onNodeWithText(text(R.string.flip_premium_unlock_button)).performClick()
        settle()
        assertTrue(PremiumViewModel.showPremium.value)
        compose.onNodeWithText(text(R.string.premium_rights)).assertExists()
    }

    @Test
    fun autoFlipTurnsToTheEndAndStopsOnAWholePage() {
        openNotebook(4)
        fun autoFlip(ms: Long) {
            compose.mainClock.autoAdvance = true
            compose.onNodeWithText(text(R.string.auto_flip_start_short)).performClick()
            compose.waitForIdle()
            compose.mainClock.autoAdvance = false
            compose.onNodeWithText(text(android.R.string.ok)).performClick()
            compose.mainClock.advanceTimeBy(ms)
        }
        // Stopped mid-turn, the book rests on the nearest spread (two turns in all) and the counter names it.
        autoFlip(400)
        val spreads = turned() * 2
        assertTrue(spreads % 1 in 0.1f..0.9f)
        compose.onNodeWithText(text(R.string.auto_flip_stop_short)).performClick()
        compose.mainClock.advanceTimeBy(100)
        assertEquals(round(spreads) / 2, turned())
        assertEquals("${round(spreads).toInt() * 2}/4", counter())
        autoFlip(2300)
        compose.onNodeWithText(text(R.string.auto_flip_start_short)).assertExists()
        assertEquals(1f, turned())
        assertEquals("4/4", counter())
    }

    @Test
    fun pageGridShowsEachPagesOwnContentAndReordersByDrag() {
        val book = openNotebook(3)
        // The grid opened in delete mode reorders once Done leaves that mode.
        compose.onNodeWithContentDescription(text(R.string.delete)).performClick()
        compose.onNodeWithContentDescription(text(R.string.done)).performClick()
        settle()
        tiles().assertCountEquals(3)
        tiles()[0].assert(hasText("page 0"))
        // Page 0 is held, then dragged past the middle of page 1.
        val (from, next, last) = (0..2).map { tiles()[it].fetchSemanticsNode().boundsInRoot.center }
        tiles()[0].performTouchInput {
            down(center)
            advanceEventTime(1000)
            repeat(10) { moveBy(((next + last) / 2f - from) / 10f) }
            up()
        }
        settle()
        val (p0, p1, p2) = book.photoFiles
        assertEquals(listOf(p1, p0, p2), savedPhotos())
        tiles()[1].assert(hasText("page 0"))
    }

    @Test
    fun deletingGridPagesKeepsTheReopenedPageInRange() {
        val book = openNotebook(4)
        swipeForward()
        compose.onNodeWithContentDescription(text(R.string.delete)).performClick()
        tiles()[0].performClick()
        tiles()[1].performClick()
        compose.onNodeWithText(text(R.string.delete)).performClick()
        settle()
        assertEquals(book.photoFiles.drop(2), savedPhotos())
        tiles().assertCountEquals(2)
        compose.onNodeWithContentDescription(text(R.string.done)).performClick()
        tiles()[0].performClick()
        settle()
        compose.onNodeWithText("page 2").assertExists()
        pressBack()
        settle()
        // The book kept page 2 of 3; with 2 pages left it reopens on its last page, page 1.
        assertEquals("2/2", counter())
        assertEquals(1f, turned())
    }

    @Test
    fun addingImagesAppendsPages() {
        val book = openNotebook(2)
        compose.onNodeWithContentDescription(text(R.string.add_image)).performClick()
        val picked = book.photoFiles.map { Uri.fromFile(File(projectDir(appContext, book.id), it)) }
        scenario.activity.answerPicker(Intent().apply { clipData = ClipData.newRawUri(null, picked[0]).apply { addItem(ClipData.Item(picked[1])) } })
        settle()
        assertEquals(4, savedPhotos().size)
        assertTrue(counter().endsWith("/4"))
    }
}
