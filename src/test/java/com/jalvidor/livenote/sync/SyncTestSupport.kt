package com.jalvidor.livenote.sync

import android.content.Context
import android.content.ContextWrapper
import com.jalvidor.livenote.data.LiveNoteDataManager
import com.jalvidor.livenote.data.LiveNoteModel
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource

/** The real WebDAV peer: Debian's rclone serving a temporary directory on a free loopback port. */
class RcloneWebDav(val user: String = "alice", val pass: String = "s3cret") : ExternalResource() {
    val dir: File = Files.createTempDirectory("webdav").toFile()
    lateinit var url: String
    private val log = File(dir.parentFile, "${dir.name}.log")
    private lateinit var process: Process

    override fun before() {
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        process = ProcessBuilder("rclone", "serve", "webdav", dir.path, "--addr", "127.0.0.1:$port", "--user", user, "--pass", pass)
            .redirectErrorStream(true).redirectOutput(log).start()
        url = "http://127.0.0.1:$port/"
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
            Thread.sleep(100)
        }
        error("rclone serve webdav did not start")
    }

    override fun after() {
        process.destroy()
        process.waitFor()
        dir.deleteRecursively()
        log.delete()
    }

    /** A file as the server keeps it under the app's default remote folder. */
    fun remote(path: String) = File(dir, "LiveNote/$path")

    /**
     * Points the app at this server as a user would (URL, account; any network). Automatic sync stays off
     * unless asked for: the syncs in a test are the ones it starts.
     */
    fun configure(context: Context, password: String = pass, url: String = this.url, autoSync: Boolean = false) =
        WebDavConfigStore(context).save(WebDavConfig(url, user, password, syncOnWifiOnly = false, autoSyncEnabled = autoSync))
}

/** The same user's other device: the same app with its own files and cache directories. */
fun otherDevice(app: Context): Context = object : ContextWrapper(app) {
    private val root = File(app.dataDir, "other_device")
    override fun getFilesDir() = File(root, "files").apply { mkdirs() }
    override fun getCacheDir() = File(root, "cache").apply { mkdirs() }
}

fun sync(context: Context, mode: SyncMode = SyncMode.INCREMENTAL): SyncResult =
    runBlocking { SyncEngine(context).sync(mode) }.also { assertTrue(it.message, it.success) }

fun notebooks(context: Context): List<LiveNoteModel> = LiveNoteDataManager(context).loadDatas()
