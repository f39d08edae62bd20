/*
 * Persists WebDavConfig in EncryptedSharedPreferences, with keys and values encrypted under an
 * AES-256-GCM master key. load fills missing entries with the same defaults as WebDavConfig. save
 * trims the URL and username, leaves the password untouched, normalises the remote root and writes
 * synchronously with commit. clearCredentials removes only the password, so later loads report the
 * config as not configured while every other setting stays.
 */
package com.jalvidor.livenote.sync

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class WebDavConfigStore(context: Context) {
    private val prefs = EncryptedSharedPreferences.create(
        context,
        PREFS_NAME,
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun load(): WebDavConfig = WebDavConfig(
        serverUrl = prefs.getString(KEY_SERVER_URL, "https://dav.jianguoyun.com/dav/") ?: "",
        username = prefs.getString(KEY_USERNAME, "") ?: "",
        password = prefs.getString(KEY_PASSWORD, "") ?: "",
        remoteRoot = prefs.getString(KEY_REMOTE_ROOT, "/LiveNote/") ?: "/LiveNote/",
        syncOnWifiOnly = prefs.getBoolean(KEY_WIFI_ONLY, true),
        autoSyncEnabled = prefs.getBoolean(KEY_AUTO_SYNC, true),
    )

    fun save(config: WebDavConfig) {
        prefs.edit()
            .putString(KEY_SERVER_URL, config.serverUrl.trim())
            .putString(KEY_USERNAME, config.username.trim())
            .putString(KEY_PASSWORD, config.password)
            .putString(KEY_REMOTE_ROOT, normalizeRemoteRoot(config.remoteRoot))
            .putBoolean(KEY_WIFI_ONLY, config.syncOnWifiOnly)
            .putBoolean(KEY_AUTO_SYNC, config.autoSyncEnabled)
            .commit()
    }

    fun clearCredentials() {
        prefs.edit().remove(KEY_PASSWORD).commit()
    }

    companion object {
        private const val PREFS_NAME = "webdav_config"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_USERNAME = "username"
        private const val KEY_PASSWORD = "password"
        private const val KEY_REMOTE_ROOT = "remote_root"
        private const val KEY_WIFI_ONLY = "wifi_only"
        private const val KEY_AUTO_SYNC = "auto_sync"

        /**
         * Ensures a leading and a trailing slash: " notes " becomes "/notes/", and blank input
         * becomes "/LiveNote/".
         */
        fun normalizeRemoteRoot(root: String): String {
            var normalized = root.trim().ifBlank { "/LiveNote/" }
            if (!normalized.startsWith("/")) {
                normalized = "/$normalized"
            }
            if (!normalized.endsWith("/")) {
                normalized = "$normalized/"
            }
            return normalized
        }
    }
}
