/*
 * Runs SyncEngine between two data roots, the app context and otherDevice(app), through a WebDAV
 * server given by the RcloneWebDav rule, whose files the tests read via remote(path). Each test
 * configures the WebDAV settings, writes notebooks with storedNotebook and alternates sync calls,
 * so changes travel up from one side and down to the other. Server paths mirror local ones:
 * index.json, projects/<id>/project.json and page files, plus .sync_manifest.json. The last two
 * tests cover the push worker and error reporting.
 */
package com.jalvidor.livenote.sync

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.jalvidor.livenote.data.LiveNoteDataManager
import com.jalvidor.livenote.data.LiveNoteGson
import com.jalvidor.livenote.data.ProjectStorage
import com.jalvidor.livenote.data.projectDir
import com.jalvidor.livenote.editElement.Stroke
import com.jalvidor.livenote.handwriting.StrokeSample
import com.jalvidor.livenote.png
import com.jalvidor.livenote.storedNotebook
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Sync between this app and the same user's other device through a real WebDAV server. */
@RunWith(AndroidJUnit4::class)
class SyncEngineTest {
    /**
     * As a JUnit rule it wraps every test, so each one gets the server around it.
     */
    @get:Rule val server = RcloneWebDav()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val other = otherDevice(app)

    @Test
    fun editedPageComesDown() {
        server.configure(app)
        val notebook = storedNotebook("Trip", 1, other)
        // other uploads first and app downloads, so both sides hold the notebook before the edit.
        sync(other)
        sync(app)
        val stroke = Stroke(samples = listOf(StrokeSample(1f, 2f), StrokeSample(8f, 9f)), color = Color.Red, width = 3f)
        // Replacing the page's edit data with one stroke and no elements is the change that must
        // travel.
        LiveNoteDataManager(other).updateProjectEditData(notebook.id, notebook.photos[0].fileName, emptyList(), listOf(stroke))
        sync(other)
        sync(app)
        // Compares points only, the geometry that has to survive the trip through the server.
        assertEquals(listOf(stroke.points), notebooks(app).single().photos[0].strokes.map { it.points })
    }

    @Test
    fun aFailedUploadIsSentAgainByTheNextSync() {
        server.configure(app)
        val notebook = storedNotebook("Retry", 1, app)
        // The first sync uploads the notebook, so the later change is an edit to a file the server
        // already knows.
        sync(app)
        val page = "projects/${notebook.id}/${notebook.photos[0].fileName}"
        // A fresh 20x30 red PNG differs from the stored page, so the page counts as changed.
        val edited = File(png("Retry-edited.png", 20, 30, android.graphics.Color.RED, app.cacheDir).path!!).readBytes()
        ProjectStorage.resolveLocalFile(app, page).writeBytes(edited)
        // The server cannot take the new page: a folder stands at its path.
        server.remote(page).delete()
        server.remote("$page/blocker").apply { parentFile!!.mkdirs() }.writeText("x")
        // The blocked page is the one error the sync reports.
        assertEquals(1, sync(app).errors.size)
        server.remote(page).deleteRecursively()
        // With the folder gone, this sync must resend the page even though the local file has not
        // changed since the failed attempt.
        sync(app)
        assertArrayEquals(edited, server.remote(page).readBytes())
    }

    @Test
    fun fullUploadOverwritesTheServer() {
        server.configure(app)
        storedNotebook("Old", 1, other)
        sync(other)
        val mine = storedNotebook("Mine", 1, app)
        // FULL_UPLOAD replaces the server's content with the app's, so the Old notebook that other
        // put there goes.
        sync(app, SyncMode.FULL_UPLOAD)
        // The server's index must match the app's byte for byte, so Old is no longer listed.
        assertArrayEquals(ProjectStorage.indexFile(app).readBytes(), server.remote("index.json").readBytes())
        val paths = listOf("index.json", "projects/${mine.id}/project.json", "projects/${mine.id}/${mine.photos[0].fileName}")
        paths.forEach { assertArrayEquals(it, ProjectStorage.resolveLocalFile(app, it).readBytes(), server.remote(it).readBytes()) }
        // The manifest left on the server names each file with the etag the server gives it.
        val manifest = LiveNoteGson.create().fromJson(server.remote(".sync_manifest.json").readText(), SyncManifest::class.java)
        // The etags come from a live listing of the server root, so they are the server's own
        // values.
        val etags = WebDavClient(WebDavConfigStore(app).load()).listResources("").associate { it.path to it.etag }
        paths.forEach { assertEquals(it, etags.getValue(it), manifest.files.getValue(it).etag) }
    }

    @Test
    fun deletedNotebookIsRemovedOnTheOtherDevice() {
        server.configure(app)
        storedNotebook("Keep", 1, other)
        val gone = storedNotebook("Gone", 1, other)
        sync(other)
        sync(app)
        // Deleting on app must reach the server on app's next sync and then reach other on its own
        // sync.
        LiveNoteDataManager(app).deleteProject(gone.id)
        sync(app)
        sync(other)
        assertEquals(listOf("Keep"), notebooks(other).map { it.name })
        assertFalse(projectDir(other, gone.id).exists())
        assertFalse(server.remote("projects/${gone.id}/project.json").exists())
    }

    @Test
    fun savingSchedulesThePushAndTheWorkerSyncs() {
        // autoSync makes saving a notebook enqueue unique work named webdav_push.
        server.configure(app, autoSync = true)
        val notebook = storedNotebook("Pushed", 1, app)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("webdav_push").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)

        // Run the queued work as WorkManager's WorkerWrapper does: its spec, its factory, startWork.
        val manager = WorkManagerImpl.getInstance(app)
        val spec = Executors.newSingleThreadExecutor().submit(Callable { manager.workDatabase.workSpecDao().getWorkSpec(work.id.toString())!! }).get()
        val configuration = manager.configuration
        // The parameters come from the stored spec's input and WorkManager's own configuration, so
        // the worker sees what a scheduled run would give it.
        val params = WorkerParameters(
            work.id, spec.input, work.tags, WorkerParameters.RuntimeExtras(), 0, 0, configuration.executor,
            configuration.workerCoroutineContext, manager.workTaskExecutor, configuration.workerFactory,
            WorkProgressUpdater(manager.workDatabase, manager.workTaskExecutor),
            WorkForegroundUpdater(manager.workDatabase, manager.processor, manager.workTaskExecutor),
        )
        val worker = configuration.workerFactory.createWorkerWithDefaultFallback(app, spec.workerClassName, params)!!
        // A success result plus project.json on the server show that the worker ran a sync.
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get())
        assertTrue(server.remote("projects/${notebook.id}/project.json").isFile)
    }

    @Test
    fun wrongPasswordAndUnreachableServerReportAnError() {
        server.configure(app, password = "wrong")
        // The wrong password makes the server answer 401, and that status ends up in
        // SyncStatusHub's lastError.
        runBlocking { SyncEngine(app).sync(SyncMode.INCREMENTAL) }
        assertTrue(SyncStatusHub.state.value.lastError!!, SyncStatusHub.state.value.lastError!!.contains("401"))

        // Binding port 0 picks a free port; closing it at once leaves a port that nothing listens
        // on.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        server.configure(app, url = "http://127.0.0.1:$closedPort/")
        runBlocking { SyncEngine(app).sync(SyncMode.INCREMENTAL) }
        val state = SyncStatusHub.state.value
        // The error text names the unreachable port, and the phase ends as ERROR.
        assertTrue(state.lastError!!, state.lastError!!.contains("$closedPort"))
        assertEquals(SyncPhase.ERROR, state.progress.phase)
    }
}
