/*
 * Checks that LocaleManager persists the chosen language and that wrap returns a context whose
 * resources use it, reading language_system in Chinese and then in English. With nothing stored,
 * the language is the system one and wrap hands back the context unchanged.
 */
package com.jalvidor.livenote.locale

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvidor.livenote.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LocaleManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun chosenLanguageIsStoredAndWrapsResources() {
        LocaleManager.setLanguage(context, LocaleManager.LANGUAGE_ZH)
        assertEquals(LocaleManager.LANGUAGE_ZH, LocaleManager.getLanguage(context))
        assertEquals("跟随系统", LocaleManager.wrap(context).getString(R.string.language_system))

        LocaleManager.setLanguage(context, LocaleManager.LANGUAGE_EN)
        assertEquals("Follow system", LocaleManager.wrap(context).getString(R.string.language_system))
    }

    @Test
    fun systemLanguageIsTheDefaultAndLeavesTheContextAlone() {
        assertEquals(LocaleManager.LANGUAGE_SYSTEM, LocaleManager.getLanguage(context))
        // assertSame, not assertEquals: no wrapping context is made for the system setting.
        assertSame(context, LocaleManager.wrap(context))
    }
}
