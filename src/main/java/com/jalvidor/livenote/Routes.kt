/*
 * Navigation route patterns; braced segments are path arguments.
 */
package com.jalvidor.livenote

internal object Routes {
    const val Home = "home"
    const val ImageEdit = "edit/{projectId}/{imageIndex}"
    const val Viewer = "viewer/{projectId}"
    const val WebDavSettings = "webdav_settings"
}
