/*
 * Connection and sync settings for the WebDAV backend. They count as configured only when the
 * server URL, username and password are all non-blank.
 */
package com.jalvidor.livenote.sync

data class WebDavConfig(
    val serverUrl: String = "https://dav.jianguoyun.com/dav/",
    val username: String = "",
    val password: String = "",
    val remoteRoot: String = "/LiveNote/",
    val syncOnWifiOnly: Boolean = true,
    val autoSyncEnabled: Boolean = true,
) {
    val isConfigured: Boolean
        get() = serverUrl.isNotBlank() && username.isNotBlank() && password.isNotBlank()
}
