/*
 * Loads and saves the sync manifest as one JSON file in the app's private files directory, using
 * the caller's Gson instance.
 */
package com.jalvidor.livenote.sync

import android.content.Context
import com.google.gson.Gson
import java.io.File

object SyncManifestStore {
    private const val MANIFEST_NAME = ".sync_manifest.json"

    fun manifestFile(context: Context): File = File(context.filesDir, MANIFEST_NAME)

    fun load(context: Context, gson: Gson): SyncManifest {
        val file = manifestFile(context)
        // A missing file, unreadable or malformed JSON, or a JSON null yields a default manifest
        // instead of an error.
        if (!file.isFile) return SyncManifest()
        return try {
            gson.fromJson(file.readText(), SyncManifest::class.java) ?: SyncManifest()
        } catch (_: Exception) {
            SyncManifest()
        }
    }

    fun save(context: Context, gson: Gson, manifest: SyncManifest) {
        // Overwrites the whole file; write failures propagate to the caller.
        manifestFile(context).writeText(gson.toJson(manifest))
    }
}
