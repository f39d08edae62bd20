/*
 * Tells whether a tombstone removes a single file or a whole project.
 */
package com.jalvidor.livenote.sync

enum class TombstoneKind {
    FILE,
    PROJECT,
}
