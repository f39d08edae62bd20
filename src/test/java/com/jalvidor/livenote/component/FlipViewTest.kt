package com.jalvidor.livenote.component

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvidor.livenote.data.PageFlipStyle
import com.jalvidor.livenote.screenshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class FlipViewTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val pageColours = listOf(Color.Red, Color.Blue, Color.Green, Color.Yellow)

    /** The screen colour at [dx] dp right of the screen's centre, on its centre line. */
    private fun colourRightOfCentre(dx: Float): Int {
        val shot = rule.activity.screenshot()
        val root = rule.onRoot().fetchSemanticsNode().boundsInWindow
        return shot.getPixel((root.center.x + dx * rule.density.density).toInt(), root.center.y.toInt())
    }

    /**
     * In each flip style a leftward drag past half a page turns to the next page: it is reported once
     * settled and shown right of the spine (drawn at the sheets' edge in spine mode); a drag short of
     * half a page settles back on that page.
     */
    @Test
    fun dragTurnsThePageAndReportsIt() {
        var style by mutableStateOf(PageFlipStyle.BookCurl)
        val reported = mutableListOf<Int>()
        rule.setContent {
            key(style) {
                FlipView(
                    style = style,
                    pageCount = 4,
                    pageSize = Size(160f, 100f),
                    frontView = { Box(Modifier.fillMaxSize().background(pageColours[it])) },
                    backView = { Box(Modifier.fillMaxSize().background(Color.Gray)) },
                    emptyView = {},
                    onClick = {},
                    onPageChange = { reported += it },
                )
            }
        }
        fun drag(dp: Float, settle: Boolean = true) {
            rule.onRoot().performTouchInput {
                down(center)
                repeat(10) { moveBy(Offset(-dp * density / 10, 0f)) }
                repeat(5) { moveBy(Offset.Zero, delayMillis = 50) }
                up()
            }
            if (settle) rule.waitForIdle()
        }
        for (flipStyle in PageFlipStyle.entries) {
            style = flipStyle
            rule.waitForIdle()
            drag(120f)
            assertEquals("$flipStyle", 1, reported.last())
            drag(40f)
            assertEquals("$flipStyle", 1, reported.last())
            for (dx in listOf(10f, 100f)) assertEquals("$flipStyle", Color.Blue.toArgb(), colourRightOfCentre(dx))
            assertNotEquals("$flipStyle", Color.Blue.toArgb(), colourRightOfCentre(-40f))
            if (flipStyle == PageFlipStyle.PaperSpine) assertEquals(Color(0xFF4A4540).toArgb(), colourRightOfCentre(0f))
        }
        // A new drag that cuts a snap short still snaps, and its page is reported.
        rule.mainClock.autoAdvance = false
        drag(120f, settle = false)
        rule.mainClock.advanceTimeBy(150)
        drag(120f, settle = false)
        rule.mainClock.autoAdvance = true
        rule.waitForIdle()
        assertEquals(3, reported.last())
    }
}
