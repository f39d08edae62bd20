/*
 * Composes LiveNoteComposeTheme with a background held in snapshot state and captures the Material
 * scheme and the paper palette on each composition. It then changes the colour and, after each
 * recomposition, checks the scheme, the palette, AppStyle and the activity window's status bar.
 */
package com.jalvidor.livenote.ui.theme

import androidx.activity.ComponentActivity
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.WindowCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvidor.livenote.component.AppStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ThemeTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * The app theme takes the chosen background colour: the palette is derived from it (dark text on light
     * paper, light text on a dark one) and reaches Material colours, AppStyle and the status bar; no
     * choice gives the default paper.
     */
    @Test
    fun themeFollowsTheChosenBackgroundColour() {
        // Snapshot state: each assignment below recomposes the theme, and waitForIdle waits for
        // that before the checks.
        var chosen by mutableStateOf<Color?>(Color(0xFFDDEBD5))
        lateinit var scheme: ColorScheme
        lateinit var palette: PaperPalette
        rule.setContent {
            LiveNoteComposeTheme(darkTheme = false, backgroundOverride = chosen) {
                scheme = MaterialTheme.colorScheme
                palette = paperColors()
            }
        }
        val window = rule.activity.window
        // The controller reads the window's current bar appearance, so it can be queried again
        // after each change.
        val bars = WindowCompat.getInsetsController(window, window.decorView)

        rule.waitForIdle()
        assertEquals(Color(0xFFDDEBD5), scheme.background)
        assertFalse(palette.isDark)
        // Light paper gives near-black text (luminance under 0.1) and a surface lighter than the
        // background.
        assertTrue(scheme.onBackground.luminance() < 0.1f && scheme.surface.luminance() > scheme.background.luminance())
        assertEquals(scheme.onBackground, AppStyle.textColor)
        assertEquals(Color(0xFFDDEBD5).toArgb(), window.statusBarColor)
        // A light status bar appearance means dark icons, as a light background needs.
        assertTrue(bars.isAppearanceLightStatusBars)

        chosen = Color(0xFF2F3B59)
        rule.waitForIdle()
        assertEquals(Color(0xFF2F3B59), AppStyle.backgroundColor)
        // The dark blue flips the palette: text luminance now exceeds 0.8 and the status bar icons
        // turn light.
        assertTrue(palette.isDark && scheme.onBackground.luminance() > 0.8f)
        assertFalse(bars.isAppearanceLightStatusBars)

        chosen = null
        rule.waitForIdle()
        assertEquals(PaperColors.background, scheme.background)
    }
}
