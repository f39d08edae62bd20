/*
 * Selects how a sync run moves data: full upload, full download, or incremental.
 */
package com.jalvidor.livenote.sync

enum class SyncMode {
    FULL_UPLOAD,
    FULL_DOWNLOAD,
    INCREMENTAL,
}
