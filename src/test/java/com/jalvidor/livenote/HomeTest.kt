/*
 * Drives MainActivity end to end under Robolectric. The empty compose rule has no content of its
 * own: its finders read whatever composition the activity started by launch shows. Each test first
 * seeds disk and preferences (stored notebooks, theme colour, language, WebDAV config, premium
 * flags), then launches, works the screen through semantics matchers, and asserts on persisted
 * data, on the next intent the app started, or on window pixels. PremiumViewModel's flags are read
 * through the class itself, so they outlive any one activity, and the tests that change them set
 * them back.
 */
package com.jalvidor.livenote

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import androidx.compose.material3.SheetState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.jalvidor.livenote.data.LiveNoteDataManager
import com.jalvidor.livenote.data.LiveNoteViewModel
import com.jalvidor.livenote.data.projectDir
import com.jalvidor.livenote.locale.LocaleManager
import com.jalvidor.livenote.premium.PremiumViewModel
import com.jalvidor.livenote.premium.editor
import com.jalvidor.livenote.sync.WebDavConfig
import com.jalvidor.livenote.sync.WebDavConfigStore
import com.jalvidor.widgettodo.instruction.AgreementCase
import java.util.Locale
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * A device on which an earlier run stored a bound, paid account. The premium state is loaded once per
 * process (at the app's onCreate); this application stands for a new process, so it is written first.
 */
class ReturningUserApplication : TestLiveNoteApplication() {
    override fun onCreate() {
        // hasloadData is cleared by reflection because an earlier test in the same process may
        // already have set it. Without this, the load at onCreate would be skipped and the values
        // written below would never be read.
        PremiumViewModel::class.java.getDeclaredField("hasloadData").apply { isAccessible = true }.setBoolean(null, false)
        // commit() writes synchronously, so the account is on disk before super.onCreate runs the
        // load.
        editor(this).putBoolean(ProAccountKey, true).putString(BindPhoneNumber, "13800138000").commit()
        super.onCreate()
    }
}

/** Home jobs 1-5, 9, 10, 15, 16 and 23 (GUIDE.md), through MainActivity. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest {
    /**
     * No activity is launched by the rule itself; launch() supplies it.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Every scenario started through launch is kept here, so closeApp also closes the ones a test
     * never stores in a variable.
     */
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()
    private fun launch(intent: Intent? = null, privacyAgreed: Boolean = true) = launchApp(intent, privacyAgreed).also { launched += it }

    @After
    fun closeApp() = launched.forEach { it.close() }

    /**
     * Resolves a string against a copy of the configuration set to simplified Chinese, whatever
     * language the app itself is set to. Assertions use this after the app was switched to
     * Chinese.
     */
    private fun zh(id: Int) = appContext.createConfigurationContext(
        Configuration(appContext.resources.configuration).apply { setLocale(Locale.SIMPLIFIED_CHINESE) }
    ).getString(id)
    /**
     * Matches the resource string in the default locale as either text or content description, and
     * clicks the first match. A missing node fails the test. Pass scroll for rows that start below
     * the visible part of the settings list.
     */
    private fun tap(id: Int, scroll: Boolean = false) = compose.onAllNodes(hasText(text(id)) or hasContentDescription(text(id)))[0]
        .apply { if (scroll) performScrollTo() }.performClick()
    /**
     * Advancing the main clock by 2000 ms lets sheet and navigation animations finish before
     * waitForIdle returns.
     */
    private fun settle() = compose.mainClock.advanceTimeBy(2000).also { compose.waitForIdle() }
    /**
     * A cover's menu button is a Button-role node inside a list that supports scroll-to-index. A
     * cover is a clickable node with such a button as a direct child. The carousel and the grid
     * are told apart only by their horizontal or vertical scroll axis range.
     */
    private val menuButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and hasAnyAncestor(hasScrollToIndexAction())
    private val cover = hasClickAction() and hasAnyChild(menuButton)
    private val carousel = hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)
    private val grid = hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
    /**
     * With the activity as owner, the provider returns the view model instance the activity's own
     * UI holds, so its state can be asserted directly.
     */
    private fun viewModel(activity: MainActivity) = ViewModelProvider(activity)[LiveNoteViewModel::class.java]
    /**
     * Reads the notebooks back from disk through a fresh data manager, so order and deletion are
     * checked as persisted rather than as shown.
     */
    private fun storedNames() = LiveNoteDataManager(appContext).loadDatas().map { it.name }

    @Test
    @Config(application = ReturningUserApplication::class)
    fun launchShowsStoredNotebooksInStoredThemeAndLanguage() {
        storedNotebook("Alpha")
        appContext.getSharedPreferences("live_note_prefs", Context.MODE_PRIVATE).edit().putString("bg_color", "#E4ECE1").commit()
        LocaleManager.setLanguage(appContext, LocaleManager.LANGUAGE_ZH)
        // The test only asserts that launch enqueues the unique periodic sync work for a stored
        // config, not that the sync runs.
        WebDavConfigStore(appContext).save(WebDavConfig(serverUrl = "http://127.0.0.1:9/", username = "u", password = "p"))
        val activity = launch().activity
        compose.waitForIdle()

        compose.onNodeWithText("Alpha").assertIsDisplayed()
        compose.onNodeWithText(zh(R.string.create_new)).assertIsDisplayed()
        // (2, 240) sits at the window's left edge, where the stored background colour should show.
        // The comparison is on ARGB ints.
        assertEquals(Color(0xFFE4ECE1).toArgb(), activity.pixel(2, 240))
        val periodic = WorkManager.getInstance(appContext).getWorkInfosForUniqueWork("webdav_periodic_sync").get()
        // single() also fails if the unique work name holds more than one entry.
        assertEquals(WorkInfo.State.ENQUEUED, periodic.single().state)
        assertTrue(PremiumViewModel.isProAccount.value)
        assertEquals("13800138000", PremiumViewModel.bindPhoneNumber.value)

        // The crown opens the premium sheet.
        compose.onNodeWithContentDescription(zh(R.string.premium)).performClick()
        compose.waitForIdle()
        assertTrue(PremiumViewModel.showPremium.value)
        compose.onNodeWithText(zh(R.string.your_rights), substring = true).assertExists()
        // These two calls undo state this test left in PremiumViewModel, which later tests in the
        // same process would otherwise see.
        PremiumViewModel.showPremium.value = false
        PremiumViewModel.unbindPhoneNumber(appContext)
    }

    @Test
    fun privacySheetOnFirstLaunch() {
        val scenario = launch(privacyAgreed = false)
        compose.waitForIdle()
        // The unmerged tree is needed so the node found is the text itself, which carries the
        // GetTextLayoutResult action.
        val notice = compose.onNode(hasText("隐私政策", substring = true), useUnmergedTree = true)
        // Calling the action fills the list. single() expects exactly one layout.
        val layout = mutableListOf<TextLayoutResult>()
            .also { notice.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it) }.single()
        // indexOf + 1 aims at the second character of the link text, so the click lands inside its
        // span and not on an edge it shares with the text before it.
        notice.performTouchInput { click(layout.getBoundingBox(layout.layoutInput.text.indexOf("隐私政策") + 1).center) }
        assertEquals(PrivacyURL, nextStartedIntent()!!.dataString)
        // The user agreement case opens the user agreement, not the privacy policy.
        PrivacyAgreementHandler(MainScope(), SheetState(true, Density(1f)), mutableStateOf(true))(AgreementCase.Agreement)
        assertEquals(UserProtocol, nextStartedIntent()!!.dataString)

        tap(R.string.privacy_not_agree)
        // Refusing starts the home intent, which leaves the app, while the sheet stays up.
        assertTrue(nextStartedIntent()!!.hasCategory(Intent.CATEGORY_HOME))
        compose.onNodeWithText(text(R.string.privacy_agree)).assertExists()

        tap(R.string.privacy_agree)
        settle()
        compose.onNodeWithText(text(R.string.privacy_agree)).assertDoesNotExist()
        assertTrue(appContext.getSharedPreferences(LiveNotePreference, Context.MODE_PRIVATE).getBoolean(PrivacyPermissionKey, false))
        // Recreating reads the stored agreement back, so the sheet must not come back.
        scenario.recreate()
        settle()
        compose.onNodeWithText(text(R.string.privacy_agree)).assertDoesNotExist()
    }

    @Test
    fun switchLanguageInSettings() {
        launch()
        // Each triple holds the option to pick, the language LocaleManager should then store, and
        // a home label that must show afterwards. The system option expects the default-locale
        // string.
        for ((option, language, newLabel) in listOf(
            Triple(R.string.settings_language_zh_hans, LocaleManager.LANGUAGE_ZH, zh(R.string.create_new)),
            Triple(R.string.settings_language_en, LocaleManager.LANGUAGE_EN, "New"),
            Triple(R.string.settings_language_system, LocaleManager.LANGUAGE_SYSTEM, text(R.string.create_new)),
        )) {
            // Labels are resolved through LocaleManager.wrap on every pass, because the UI
            // language changes between iterations.
            compose.onNodeWithContentDescription(LocaleManager.wrap(appContext).getString(R.string.settings)).performClick()
            compose.onNodeWithText(LocaleManager.wrap(appContext).getString(R.string.settings_language)).performScrollTo().performClick()
            compose.onNodeWithText(LocaleManager.wrap(appContext).getString(option)).performClick()
            settle()
            assertEquals(language, LocaleManager.getLanguage(appContext))
            compose.onNodeWithText(newLabel).assertIsDisplayed()
        }
    }

    @Test
    fun backgroundColourPicker() {
        val activity = launch().activity
        tap(R.string.background_settings)
        settle()
        // The swatches: the default paper colour, white, three paper tints, ... (HomeView's bgPickerColors).
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollAction() and !hasScrollToIndexAction()))[4].performClick()
        tap(R.string.close)
        settle()
        // The choice is checked three ways: in the view model, as an uppercase hex string with a
        // leading # in preferences, and as the pixel drawn.
        assertEquals(Color(0xFFE1E8F0), viewModel(activity).backgroundColor.value)
        assertEquals("#E1E8F0", appContext.getSharedPreferences("live_note_prefs", Context.MODE_PRIVATE).getString("bg_color", null))
        assertEquals(Color(0xFFE1E8F0).toArgb(), activity.pixel(2, 240))
    }

    @Test
    fun toggleDisplayMode() {
        storedNotebook("Alpha")
        launch()
        compose.onNode(carousel).assertExists()
        tap(R.string.toggle_display_mode)
        settle()
        compose.onNode(carousel).assertDoesNotExist()
        compose.onNode(grid).onChildren().filter(cover).assertCountEquals(1)
        tap(R.string.toggle_display_mode)
        settle()
        compose.onNode(carousel).assertExists()
        compose.onNode(grid).assertDoesNotExist()
    }

    @Test
    fun deleteNotebookAfterConfirm() {
        storedNotebook("Alpha")
        val beta = storedNotebook("Beta")
        launch()
        // Newest first: Beta is the first cover.
        compose.onAllNodes(menuButton)[0].performClick()
        tap(R.string.delete)
        // The first literal dialog button must leave both notebooks. The second, below, removes
        // Beta.
        compose.onNodeWithText("取消").performClick()
        compose.waitForIdle()
        assertEquals(listOf("Alpha", "Beta"), storedNames())

        compose.onAllNodes(menuButton)[0].performClick()
        tap(R.string.delete)
        compose.onNodeWithText("删除").performClick()
        settle()
        assertEquals(listOf("Alpha"), storedNames())
        // Deleting also removes the notebook's project directory on disk.
        assertFalse(projectDir(appContext, beta.id).exists())
        compose.onNodeWithText("Beta").assertDoesNotExist()
    }

    @Test
    fun reorderNotebooksByDragging() {
        storedNotebook("Alpha")
        storedNotebook("Beta")
        launch()
        tap(R.string.toggle_display_mode)
        settle()
        // performTouchInput works in the grid node's own coordinates, so the cover centres are
        // shifted from root coordinates by the grid's top-left.
        val origin = compose.onNode(grid).fetchSemanticsNode().boundsInRoot.topLeft
        // Covers come in display order, newest first, so the first centre is Beta's.
        val (beta, alpha) = compose.onAllNodes(cover).fetchSemanticsNodes().map { it.boundsInRoot.center - origin }
        compose.onNode(grid).performTouchInput {
            down(beta)
            // Holding still for 1000 ms before moving lets the press register as a long press that
            // starts the drag.
            advanceEventTime(1000)
            // Past the other cover's centre, as a finger would.
            for (step in 1..10) moveTo(lerp(beta, alpha + (alpha - beta) / 2f, step / 10f))
            up()
        }
        settle()
        // Shown newest first, so dragging Beta behind Alpha stores Beta before Alpha.
        assertEquals(listOf("Beta", "Alpha"), storedNames())
        // After the reorder, Alpha's label must lie left of Beta's.
        val labels = listOf("Alpha", "Beta").map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.left }
        assertTrue(labels[0] < labels[1])
    }

    @Test
    fun settingsLinks() {
        // Not pro and bound: the state in which the unlock row is tapped below. The finally block
        // resets showPremium and the number, but not isProAccount.
        PremiumViewModel.isProAccount.value = false
        PremiumViewModel.bindPhoneNumber.value = "13800138000"
        try {
            launch()
            tap(R.string.settings)
            tap(R.string.privacy, scroll = true)
            assertEquals(PrivacyURL, nextStartedIntent()!!.dataString)
            tap(R.string.premium_protocol, scroll = true)
            assertEquals("https://docs.example/premium-protocol", nextStartedIntent()!!.dataString)
            tap(R.string.settings_developer_apps, scroll = true)
            assertEquals(DeveloperAppsPromo.storeUrl(), nextStartedIntent()!!.dataString)
            compose.onNodeWithText("feedback@mail.example").performScrollTo().performClick()
            // The feedback row must send a SENDTO mail intent with a mailto URI and the
            // settings_share string as subject.
            nextStartedIntent()!!.let { mail ->
                assertEquals(Intent.ACTION_SENDTO, mail.action)
                assertEquals(Uri.parse("mailto:feedback@mail.example"), mail.data)
                assertEquals(text(R.string.settings_share), mail.getStringExtra(Intent.EXTRA_SUBJECT))
            }
            tap(R.string.settings_unlock_premium, scroll = true)
            assertTrue(PremiumViewModel.showPremium.value)
        } finally {
            PremiumViewModel.showPremium.value = false
            PremiumViewModel.bindPhoneNumber.value = ""
        }
    }

    @Test
    fun developerAppsPromoAfterClosingTheViewer() {
        storedNotebook("Alpha")
        // Four opens are counted before launch, so this launch is the fifth.
        repeat(4) { DeveloperAppsPromo.incrementOpenCount(appContext) }
        val scenario = launch() // the 5th counted open
        // Opens the first cover in the viewer and leaves it with Back.
        fun readAndCloseViewer() {
            compose.onAllNodes(cover)[0].performClick()
            settle()
            tap(R.string.back)
            settle()
        }
        readAndCloseViewer()
        // The promo must not appear after the fifth open, must appear after the sixth, and must
        // stay away once closed.
        compose.onNodeWithText(text(R.string.developer_apps_promo_message)).assertDoesNotExist()

        scenario.recreate() // the 6th
        settle()
        readAndCloseViewer()
        compose.onNodeWithText(text(R.string.developer_apps_promo_message)).assertIsDisplayed()
        tap(R.string.close)
        readAndCloseViewer()
        compose.onNodeWithText(text(R.string.developer_apps_promo_message)).assertDoesNotExist()
    }

    @Test
    fun projectIntentOpensTheViewer() {
        val alpha = storedNotebook("Alpha")
        // Launched on a project link, the app shows the viewer (a Back button) instead of home (no
        // create label).
        val scenario = launch(projectIntent(alpha.id))
        settle()
        compose.onNodeWithContentDescription(text(R.string.back)).assertExists()
        compose.onNodeWithText(text(R.string.create_new)).assertDoesNotExist()
        tap(R.string.back)
        settle()
        compose.onNodeWithText(text(R.string.create_new)).assertIsDisplayed()

        // callActivityOnNewIntent delivers the link to the running activity. An unknown id leaves
        // home on screen, and a valid one opens the viewer again.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, projectIntent("no-such-id")) }
        settle()
        compose.onNodeWithText(text(R.string.create_new)).assertIsDisplayed()
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, projectIntent(alpha.id)) }
        settle()
        compose.onNodeWithContentDescription(text(R.string.back)).assertExists()
        compose.onNodeWithText(text(R.string.create_new)).assertDoesNotExist()
    }

    @Test
    fun webDavRowOpensWebDavSettingsAndBackReturnsHome() {
        launch()
        tap(R.string.settings)
        // The WebDAV row opens a screen with the server URL field, and Back returns to home with
        // the settings sheet gone.
        tap(R.string.settings_webdav, scroll = true)
        settle()
        compose.onNodeWithText(text(R.string.webdav_server_url)).assertExists()
        compose.onNodeWithText(text(R.string.create_new)).assertDoesNotExist()
        tap(R.string.action_back)
        settle()
        compose.onNodeWithText(text(R.string.create_new)).assertIsDisplayed()
        compose.onNodeWithText(text(R.string.settings_webdav)).assertDoesNotExist()
    }
}
