/*
 * Creates folders, uploads, downloads, deletes and lists files on a WebDAV server over OkHttp,
 * using Basic authentication. Public methods take paths relative to the configured remote root.
 * joinRemote and buildUrlFromAbsolute turn those paths into percent-encoded URLs on serverUrl.
 * HEAD, PUT, GET and PROPFIND calls go through throttle, which uses the shared lastRequestAt
 * timestamp under a lock to space those requests at least 400 ms apart. Listing walks the tree
 * with depth-1 PROPFIND calls and retries retryable failures, and parsePropfind maps the
 * multistatus XML back to root-relative RemoteResource entries.
 */
package com.jalvidor.livenote.sync

import android.util.Log
import java.io.File
import java.io.StringReader
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * WebDAV HTTP 客户端：
 * - Basic 认证
 * - 请求间隔限速
 * - PROPFIND / GET / PUT / DELETE / MKCOL
 */
class WebDavClient(
    private val config: WebDavConfig,
    private val client: OkHttpClient = defaultClient(config)
) {
    /**
     * Built once and sent up front on every request. The username is trimmed and the password is
     * not. The authenticator in defaultClient only acts if the server still answers 401.
     */
    private val authHeader: String = Credentials.basic(
        config.username.trim(),
        config.password,
        StandardCharsets.UTF_8
    )

    /**
     * Holds the millisecond time of the last throttled request. It starts at 0, so the first call
     * never waits. It is only read and written inside throttle's lock.
     */
    @Volatile
    private var lastRequestAt: Long = 0L

    /**
     * Checks, in order, that the root can be created, that it answers a depth-0 PROPFIND, and that
     * an empty file can be written and then deleted. Any exception becomes a failed Result instead
     * of being thrown.
     */
    fun testConnection(): Result<Unit> = runCatching {
        ensureRemoteRootExists()
        propfind(config.remoteRoot, depth = 0)
        // deleteOnExit is only a fallback; the finally block deletes the probe as soon as the
        // remote round trip ends.
        val probeFile = File.createTempFile("livenote_probe", ".txt").apply {
            writeText("")
            deleteOnExit()
        }
        try {
            // The name has no slash, so ensureParentDirs creates nothing and the probe lands
            // directly in the remote root.
            uploadFile(".livenote_connection_test", probeFile)
            deleteFile(".livenote_connection_test")
        } finally {
            probeFile.delete()
        }
    }

    /**
     * Issues one MKCOL per ancestor of the remote root. For example, "/dav/LiveNote/" gives MKCOL
     * "/dav" and then "/dav/LiveNote". A blank root or "/" sends nothing.
     */
    fun ensureRemoteRootExists() {
        val segments = config.remoteRoot.trim('/').split('/').filter { it.isNotEmpty() }
        if (segments.isEmpty()) return
        var current = ""
        for (segment in segments) {
            current = if (current.isEmpty()) segment else "$current/$segment"
            mkcolIfMissing(joinRemote("", current))
        }
    }

    /**
     * Re-creates the whole root chain on every call, then each relative segment. For example, root
     * "/LiveNote" with "a/b" sends MKCOL for /LiveNote, /LiveNote/a and /LiveNote/a/b. Repeats do
     * not raise because mkcolIfMissing accepts 405.
     */
    fun ensureDirectory(relativePath: String) {
        ensureRemoteRootExists()
        var current = config.remoteRoot.trimEnd('/')
        val segments = relativePath.trim('/').split('/').filter { it.isNotEmpty() }
        for (segment in segments) {
            // Segments are encoded later by buildUrlFromAbsolute.
            current = "$current/$segment"
            mkcolIfMissing(current)
        }
    }

    /**
     * Only a 200 counts as present. A 404, a 401 or any other status returns false rather than
     * throwing, while network errors still propagate.
     */
    fun fileExists(relativePath: String): Boolean {
        throttle()
        val url = buildUrl(relativePath)
        val request = Request.Builder()
            .url(url)
            .header("Authorization", authHeader)
            .head()
            .build()
        client.newCall(request).execute().use { response ->
            return response.code == 200
        }
    }

    /**
     * Parent folders are created with MKCOL before the PUT, so missing intermediate directories do
     * not fail the upload.
     */
    fun uploadFile(relativePath: String, localFile: File) {
        throttle()
        val url = buildUrl(relativePath)
        ensureParentDirs(relativePath)
        // The file is streamed from disk when the request body is written, not read into memory
        // here.
        val body = localFile.asRequestBody(OCTET_STREAM)
        val request = Request.Builder()
            .url(url)
            .header("Authorization", authHeader)
            .put(body)
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw authOrRequestError("PUT", relativePath, response.code, response.message)
            }
        }
    }

    /**
     * The local parent folder is created before the request. A non-2xx status throws before
     * localFile is touched, and a 2xx response with no body writes an empty file.
     */
    fun downloadFile(relativePath: String, localFile: File) {
        throttle()
        val url = buildUrl(relativePath)
        localFile.parentFile?.mkdirs()
        val request = Request.Builder()
            .url(url)
            .header("Authorization", authHeader)
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw authOrRequestError("GET", relativePath, response.code, response.message)
            }
            // The whole body is buffered in memory before being written out.
            localFile.writeBytes(response.body?.bytes() ?: ByteArray(0))
        }
    }

    /**
     * This call is not throttled. A 404 is treated as already deleted. Other failures throw
     * without the auth hint that authOrRequestError adds.
     */
    fun deleteFile(relativePath: String) {
        val url = buildUrl(relativePath)
        val request = Request.Builder()
            .url(url)
            .header("Authorization", authHeader)
            .delete()
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful && response.code != 404) {
                throw WebDavException("DELETE $relativePath failed: ${response.code}")
            }
        }
    }

    /** 删除工程目录及其下所有文件。 */
    fun deleteProjectTree(relativeProjectDir: String) {
        // An empty path returns early, so the remote root itself is never targeted.
        val normalized = relativeProjectDir.trim('/')
        if (normalized.isEmpty()) return

        // A listing failure is swallowed into an empty list, and the final directory delete is
        // still attempted.
        val filePaths = runCatching {
            listResources(normalized)
                .filterNot { it.isCollection }
                .map { it.path }
        }.getOrDefault(emptyList())

        // Longer paths go first, so deeper files are removed before shallower ones. Each failure
        // is ignored on its own.
        filePaths.sortedByDescending { it.length }.forEach { path ->
            runCatching { deleteFile(path) }
        }

        // 尝试删除空目录；若仍有残留文件则忽略失败。
        runCatching { deleteFile(normalized) }
    }

    /**
     * Collects only non-collection entries from the whole subtree. Duplicates by path are dropped.
     */
    fun listResources(relativeRoot: String = ""): List<RemoteResource> {
        val root = relativeRoot.trim('/')
        val results = mutableListOf<RemoteResource>()
        walkDirectory(root, results)
        return results.distinctBy { it.path }
    }

    /**
     * This throttle call followed by the one inside propfind makes the second one wait almost the
     * full 400 ms, so each directory listing costs at least that much.
     */
    private fun walkDirectory(relativeDir: String, collected: MutableList<RemoteResource>) {
        throttle()
        val entries = propfindWithRetry(joinRemote(config.remoteRoot, relativeDir), depth = 1)
        val dirKey = relativeDir.trim('/')
        entries.forEach { entry ->
            val key = entry.path.trim('/')
            // An empty key would mean the root itself; hrefToRelative already maps that to null,
            // so this is a guard.
            if (key.isEmpty()) return@forEach

            if (entry.isCollection) {
                // A depth-1 response also lists the queried folder itself; skipping it prevents
                // endless recursion. Keys are full root-relative paths, so they can be passed
                // straight back in.
                if (key != dirKey) {
                    walkDirectory(key, collected)
                }
            } else {
                collected += entry
            }
        }
    }

    /**
     * Retries only WebDavException with isRetryable set, waiting 2000, 4000 and then 6000 ms
     * between the four attempts. Non-retryable errors and the last failure are rethrown, and other
     * exceptions such as IOException propagate at once.
     */
    private fun propfindWithRetry(
        path: String,
        depth: Int,
        maxAttempts: Int = 4
    ): List<RemoteResource> {
        var lastError: WebDavException? = null
        repeat(maxAttempts) { attempt ->
            try {
                return propfind(path, depth)
            } catch (e: WebDavException) {
                lastError = e
                if (e.isRetryable && attempt < maxAttempts - 1) {
                    val delay = 2000L * (attempt + 1)
                    Log.w(TAG, "PROPFIND retry ${attempt + 1}/$maxAttempts for $path after ${delay}")
                    Thread.sleep(delay)
                } else {
                    throw e
                }
            }
        }
        // Reached only when maxAttempts is zero or less, because every attempt otherwise returns
        // or throws.
        throw lastError ?: WebDavException("PROPFIND $path failed")
    }

    /**
     * Holding the lock while sleeping makes concurrent callers on this instance queue up. For
     * example, a request 150 ms after the previous one sleeps 250 ms. The timestamp is taken after
     * the sleep.
     */
    private fun throttle() {
        synchronized(this) {
            val elapsed = System.currentTimeMillis() - lastRequestAt
            val minIntervalMs = 400L
            if (elapsed < minIntervalMs) {
                Thread.sleep(minIntervalMs - elapsed)
            }
            lastRequestAt = System.currentTimeMillis()
        }
    }

    /**
     * Here path already includes the remote root. A response without a body yields an empty list.
     */
    private fun propfind(path: String, depth: Int): List<RemoteResource> {
        throttle()
        val url = buildUrlFromAbsolute(path)
        val depthHeader = depth.toString()
        val body = PROPFIND_BODY.toRequestBody("text/xml".toMediaType())
        val request = Request.Builder()
            .url(url)
            .header("Authorization", authHeader)
            .header("Depth", depthHeader)
            .method("PROPFIND", body)
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw authOrRequestError("PROPFIND", path, response.code, response.message)
            }
            val xml = response.body?.string() ?: return emptyList()
            return parsePropfind(xml, config.remoteRoot)
        }
    }

    /**
     * Not throttled. A 2xx or 405 status counts as done, and 401 or 403 throws. Any other status,
     * such as 409, is only logged and the caller carries on.
     */
    private fun mkcolIfMissing(absolutePath: String) {
        val url = buildUrlFromAbsolute(absolutePath)
        val request = Request.Builder()
            .url(url)
            .header("Authorization", authHeader)
            .method("MKCOL", ByteArray(0).toRequestBody())
            .build()
        client.newCall(request).execute().use { response ->
            when (response.code) {
                201, 200, 204 -> Unit
                405 -> Unit // already exists
                401, 403 -> throw authOrRequestError("MKCOL", absolutePath, response.code, response.message)
                else -> Log.d(TAG, "MKCOL $absolutePath -> ${response.code}")
            }
        }
    }

    /**
     * For example, "a/b/c.txt" gives "a/b", while "c.txt" gives "" and creates nothing.
     */
    private fun ensureParentDirs(relativePath: String) {
        val parent = relativePath.substringBeforeLast('/', "")
        if (parent.isNotEmpty()) {
            ensureDirectory(parent)
        }
    }

    private fun buildUrl(relativePath: String): String {
        return buildUrlFromAbsolute(joinRemote(config.remoteRoot, relativePath))
    }

    /**
     * A trailing slash survives as an empty last segment, so "/dav/x y/" becomes
     * "base/dav/x%20y/".
     */
    private fun buildUrlFromAbsolute(absolutePath: String): String {
        val base = config.serverUrl.trimEnd('/')
        val encodedPath = absolutePath.trimStart('/')
            .split('/')
            .joinToString("/") { encodeSegment(it) }
        return "$base/$encodedPath"
    }

    /**
     * For example, joinRemote("/dav/", "/a/") gives "/dav/a". An empty relative path gives
     * "/dav/", which keeps collection URLs ending in a slash.
     */
    private fun joinRemote(root: String, relative: String): String {
        val trimmedRoot = root.trimEnd('/')
        val rel = relative.trim('/')
        return if (rel.isEmpty()) "$trimmedRoot/" else "$trimmedRoot/$rel"
    }

    /**
     * URLEncoder form-encodes spaces as '+'. A literal '+' has already become %2B, so only spaces
     * are turned into %20.
     */
    private fun encodeSegment(segment: String): String {
        return URLEncoder.encode(segment, Charsets.UTF_8.name()).replace("+", "%20")
    }

    companion object {
        private const val TAG = "WebDavClient"
        private val OCTET_STREAM = "application/octet-stream".toMediaType()
        private const val PROPFIND_BODY =
            """<?xml version="1.0" encoding="utf-8"?>
<D:propfind xmlns:D="DAV:">
  <D:prop>
    <D:getetag/>
    <D:getlastmodified/>
    <D:getcontentlength/>
    <D:resourcetype/>
  </D:prop>
</D:propfind>"""

        /**
         * The long read and write timeouts allow large transfers. The authenticator resends once
         * with credentials, and returns null to give up once the response chain reaches two.
         */
        fun defaultClient(config: WebDavConfig): OkHttpClient {
            val credential = Credentials.basic(
                config.username.trim(),
                config.password,
                StandardCharsets.UTF_8
            )
            return OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .authenticator { _, response ->
                    if (responseCount(response) >= 2) null
                    else response.request.newBuilder()
                        .header("Authorization", credential)
                        .build()
                }
                .build()
        }

        /**
         * Counts the response plus every earlier one it followed. For example, a 401 on a request
         * that was already retried once gives 2.
         */
        private fun responseCount(response: Response): Int {
            var count = 1
            var prior = response.priorResponse
            while (prior != null) {
                count++
                prior = prior.priorResponse
            }
            return count
        }

        private fun authOrRequestError(
            method: String,
            path: String,
            code: Int,
            message: String
        ): WebDavException {
            // 401/403 and 503/429 get fixed hints. Otherwise the server's reason phrase is
            // appended directly after the code.
            val hint = when (code) {
                401, 403 -> "（认证失败，请检查账号、密码或授权码）"
                503, 429 -> "（请求过快或服务繁忙，将稍后重试）"
                else -> message.takeIf { it.isNotBlank() }.orEmpty()
            }
            return WebDavException("$method $path failed: $code$hint")
        }

        private fun parsePropfind(xml: String, remoteRoot: String): List<RemoteResource> {
            val factory = XmlPullParserFactory.newInstance()
            // Namespace awareness makes parser.name the local name, so "response" matches
            // D:response whatever the prefix.
            factory.isNamespaceAware = true
            val parser = factory.newPullParser()
            parser.setInput(StringReader(xml))

            val resources = mutableListOf<RemoteResource>()
            var href: String? = null
            var etag: String? = null
            var lastModified: String? = null
            var contentLength = -1L
            var isCollection = false
            var insideResponse = false

            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        when (parser.name) {
                            "response" -> {
                                // Per-response state is reset here. contentLength stays -1 when
                                // the property is absent or not numeric.
                                insideResponse = true
                                href = null
                                etag = null
                                lastModified = null
                                contentLength = -1L
                                isCollection = false
                            }
                            "href" -> if (insideResponse) href = parser.nextText()
                            "getetag" -> if (insideResponse) etag = parser.nextText()
                            "getlastmodified" -> if (insideResponse) {
                                lastModified = parser.nextText()
                            }
                            "getcontentlength" -> if (insideResponse) {
                                contentLength = parser.nextText().toLongOrNull() ?: -1L
                            }
                            "collection" -> if (insideResponse) {
                                // A collection element inside resourcetype marks the entry as a
                                // folder.
                                isCollection = true
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        when (parser.name) {
                            "response" -> {
                                // Entries whose href maps to no relative path, such as the root
                                // itself, are dropped.
                                val path = href?.let { hrefToRelative(it, remoteRoot) }
                                if (path != null) {
                                    resources += RemoteResource(
                                        path = path,
                                        etag = etag?.trim('/'),
                                        lastModified = lastModified,
                                        contentLength = contentLength,
                                        isCollection = isCollection
                                    )
                                }
                                insideResponse = false
                            }
                        }
                    }
                }
                event = parser.next()
            }
            return resources.distinctBy { it.path }
        }

        /**
         * The '+' signs are protected before decoding so that URLDecoder does not turn them into
         * spaces. The root is searched anywhere in the href. For example,
         * "/dav/LiveNote/notes/a.md" with root "/dav/LiveNote" gives "notes/a.md". Failing that,
         * text after "LiveNote/" is used, and then the last segment. An empty result returns null.
         */
        private fun hrefToRelative(href: String, remoteRoot: String): String? {
            val root = remoteRoot.trim('/')
            val decoded = URLDecoder.decode(href.replace("+", "%2B"), Charsets.UTF_8.name())
            val normalizedHref = decoded.trim('/')
            val relativePath = run {
                val index = normalizedHref.indexOf(root)
                when {
                    index >= 0 -> normalizedHref.substring(index + root.length).trim('/')
                    normalizedHref.contains("LiveNote") -> normalizedHref.substringAfter("LiveNote/").trim('/')
                    else -> null
                }
            } ?: normalizedHref.substringAfterLast('/').trim('/')
            return relativePath.takeIf { it.isNotEmpty() || decoded.endsWith("/") == false }
                ?.takeIf { it.isNotEmpty() }
        }
    }
}
