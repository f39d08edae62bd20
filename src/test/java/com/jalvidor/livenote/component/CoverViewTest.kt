package com.jalvidor.livenote.component

import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvidor.livenote.data.CoverGenerator
import com.jalvidor.livenote.data.LiveNoteModel
import com.jalvidor.livenote.data.projectDir
import com.jalvidor.livenote.png
import com.jalvidor.livenote.screenshot
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoverViewTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    private fun screen() = rule.activity.screenshot()

    /** The colour at a point [fx], [fy] of the tagged cover, as fractions of its width and height. */
    private fun Bitmap.at(tag: String, fx: Float, fy: Float): Int {
        val r = rule.onNodeWithTag(tag).fetchSemanticsNode().boundsInWindow
        return getPixel((r.left + r.width * fx).toInt(), (r.top + r.height * fy).toInt())
    }

    /**
     * A cover draws by its form: "THEME:<key>" the theme's board with its binding strip, "STYLE:SOLID:<seed>"
     * the seeded colour, and a file name the notebook's own image; an unknown theme falls back to the
     * cover made from the notebook's name, in the same size.
     */
    @Test
    fun coverRendersForThemeStyleAndImage() {
        png("cover.png", 40, 60, 0xFF1E88E5.toInt(), projectDir(rule.activity, "cover-project").apply { mkdirs() })
        val covers = mapOf(
            "theme" to "THEME:vintage", "style" to "STYLE:SOLID:3", "image" to "cover.png",
            "unknown theme" to "THEME:missing", "name gradient" to "STYLE:GRADIENT",
        )
        rule.setContent {
            Row {
                covers.forEach { (tag, cover) ->
                    CoverView(LiveNoteModel(id = "cover-project", name = "Notes", coverFile = cover, photos = listOf()), Modifier.size(60.dp, 90.dp).testTag(tag))
                }
            }
        }
        rule.waitUntil(5_000) { screen().at("image", 0.5f, 0.5f) == 0xFF1E88E5.toInt() }
        val shot = screen()
        val vintage = HardCoverThemes.byKey("vintage")!!
        assertEquals(vintage.background.toArgb(), shot.at("theme", 0.8f, 0.2f))
        assertEquals(vintage.line.toArgb(), shot.at("theme", 0.05f, 0.5f))
        assertEquals(CoverGenerator.getColorsByIndex(3).first.toArgb(), shot.at("style", 0.9f, 0.05f))
        assertEquals(shot.at("name gradient", 0.3f, 0.7f), shot.at("unknown theme", 0.3f, 0.7f))
    }
}
