/*
 * Stages a sync run can report, plus idle, done and error.
 */
package com.jalvidor.livenote.sync

enum class SyncPhase {
    IDLE,
    CONNECTING,
    SCANNING,
    UPLOADING,
    DOWNLOADING,
    RESOLVING_CONFLICTS,
    DONE,
    ERROR,
}
