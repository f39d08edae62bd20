/*
 * Drives MainActivity through Compose as a user would, against a live rclone WebDAV server, with a
 * second simulated device that syncs directly through SyncEngine. The rule chain starts the
 * server, records privacy consent and then launches the activity. Tests open the WebDAV screen
 * from the settings button and start syncs either with a button or through LiveNoteViewModel. They
 * know a sync has finished when SyncStatusHub's lastSyncAt changes. Results are read from the view
 * model's project list, the settings store and the server's directory. SyncStatusHub outlives each
 * test, so it is reset after every one.
 */
package com.jalvidor.livenote.sync

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvidor.livenote.MainActivity
import com.jalvidor.livenote.R
import com.jalvidor.livenote.agreePrivacy
import com.jalvidor.livenote.data.LiveNoteDataManager
import com.jalvidor.livenote.data.LiveNoteViewModel
import com.jalvidor.livenote.storedNotebook
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith

/** The WebDAV settings screen and the home list, as a user reaches them from MainActivity. */
@RunWith(AndroidJUnit4::class)
class WebDavSettingsScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val server = RcloneWebDav()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * agreePrivacy runs when JUnit applies this chain, before any statement evaluates, so consent
     * is in place before compose launches MainActivity; the server, as the outer rule, starts
     * first and stops last.
     */
    @get:Rule val rules: TestRule = RuleChain.outerRule(server).around { base, _ ->
        agreePrivacy()
        base
    }.around(compose)
    /**
     * Only the files and cache directories are redirected; everything else, SharedPreferences
     * included, comes from app, and the tests configure the server only on app before syncing
     * other.
     */
    private val other = otherDevice(app)

    private fun text(id: Int) = compose.activity.getString(id)

    private fun openWebDavSettings() {
        compose.onNodeWithContentDescription(text(R.string.settings)).performClick()
        compose.onNodeWithText(text(R.string.settings_webdav)).performClick()
        compose.waitForIdle()
    }

    /** Runs one sync started by [start] (a button or the view model) and waits for its end. */
    private fun awaitSync(start: () -> Unit) {
        // The sync counts as done once lastSyncAt differs from this value, which is why it is read
        // before start runs.
        val before = SyncStatusHub.state.value.lastSyncAt
        start()
        compose.waitUntil(60_000) { SyncStatusHub.state.value.lastSyncAt != before }
    }

    /** Waits until the home list (the view model's projects) holds exactly [names]. */
    private fun awaitHomeList(vararg names: String) {
        val viewModel = ViewModelProvider(compose.activity)[LiveNoteViewModel::class.java]
        val shown = { viewModel.projects.value.map { it.name }.toSet() }
        // The timeout is swallowed so that the assertion below reports the names actually shown
        // rather than a bare timeout.
        runCatching { compose.waitUntil(10_000) { shown() == names.toSet() } }
        assertEquals(names.toSet(), shown())
    }

    /** Conflicts stay in the hub for the life of the process: leave the next test class a fresh one. */
    @After fun freshSyncStatus() {
        @Suppress("UNCHECKED_CAST")
        (SyncStatusHub::class.java.getDeclaredField("_state").apply { isAccessible = true }.get(SyncStatusHub) as MutableStateFlow<SyncState>).value = SyncState()
    }

    private fun syncNow() = awaitSync { compose.onNodeWithText(text(R.string.webdav_sync_now)).performScrollTo().performClick() }

    @Test
    fun settingsAreSavedEncrypted() {
        openWebDavSettings()
        compose.onNodeWithText(text(R.string.webdav_server_url)).performTextReplacement(server.url)
        compose.onNodeWithText(text(R.string.webdav_username)).performTextReplacement(server.user)
        compose.onNodeWithText(text(R.string.webdav_password)).performTextReplacement(server.pass)
        compose.onNodeWithText(text(R.string.action_back)).performClick()

        assertEquals(WebDavConfig(server.url, server.user, server.pass), WebDavConfigStore(app).load())
        val stored = app.getSharedPreferences("webdav_config", Context.MODE_PRIVATE).all.toString()
        // Neither the values nor the key name may appear in the raw preferences file, so both keys
        // and values must be stored encrypted.
        listOf(server.url, server.user, server.pass, "server_url").forEach { assertFalse(it, stored.contains(it)) }
        // The saved settings connect, creating the remote folder that a fresh server lacks.
        assertTrue(SyncEngine(app).testConnection().isSuccess)
        assertTrue(server.remote("").isDirectory)
    }

    @Test
    fun syncNowCarriesNewNotebooksBothWays() {
        server.configure(app)
        storedNotebook("Mine", 1, app)
        openWebDavSettings()
        syncNow()
        sync(other)
        assertEquals(listOf("Mine"), notebooks(other).map { it.name })

        storedNotebook("Theirs", 1, other)
        sync(other)
        syncNow()
        compose.onNodeWithText(text(R.string.action_back)).performClick()
        awaitHomeList("Mine", "Theirs")
    }

    @Test
    fun fullDownloadFillsAnEmptyApp() {
        server.configure(app)
        storedNotebook("Shelf", 1, other)
        sync(other)
        openWebDavSettings()
        repeat(3) { compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollAction())).onLast().performScrollTo().performClick() }
        awaitSync { compose.onNodeWithText(text(R.string.webdav_reset_meta)).performScrollTo().performClick() }
        compose.onNodeWithText(text(R.string.action_back)).performClick()
        awaitHomeList("Shelf")
    }

    @Test
    fun conflictsResolveByUpdatedAtAndShowInTheBanner() {
        server.configure(app)
        val newer = storedNotebook("Newer", 1, other)
        val tie = storedNotebook("Tie", 1, other)
        sync(other)
        sync(app)
        // Both devices edit both notebooks: "Newer" last on the other device, "Tie" at the same instant.
        val instant = System.currentTimeMillis()
        val here = LiveNoteDataManager(app)
        val there = LiveNoteDataManager(other)
        here.updateProject(newer.copy(name = "Newer here"))
        // The pause keeps the two updateProject calls at different milliseconds, so the other
        // device's edit is the later one.
        Thread.sleep(5)
        there.updateProject(newer.copy(name = "Newer there"))
        // Writing through saveToDisk sets updatedAt by hand, giving both devices' Tie edits the
        // same instant.
        here.saveToDisk(notebooks(app).map { if (it.id == tie.id) it.copy(name = "Tie here", updatedAt = instant) else it })
        there.saveToDisk(notebooks(other).map { if (it.id == tie.id) it.copy(name = "Tie there", updatedAt = instant) else it })
        sync(other)

        val viewModel = ViewModelProvider(compose.activity)[LiveNoteViewModel::class.java]
        awaitSync { viewModel.syncNow(SyncMode.INCREMENTAL) }
        // Traced: Newer's later edit is on the other device, so its name wins; Tie has equal
        // updatedAt on both sides, so both survive, with the local name kept and the remote one
        // added as a suffixed copy.
        awaitHomeList("Newer there", "Tie here", "Tie there (冲突副本)")
        // The banner counts both notebooks, one conflict each.
        compose.onNodeWithText("2 个项目存在同步冲突，点击查看").assertExists()
        // The next sync finds no conflict: the banner goes.
        awaitSync { viewModel.syncNow(SyncMode.INCREMENTAL) }
        compose.onNodeWithText("2 个项目存在同步冲突，点击查看").assertDoesNotExist()
    }
}
