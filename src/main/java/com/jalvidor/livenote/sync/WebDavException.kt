/*
 * Sync error that is treated as retryable when its message contains 503 or 429.
 */
package com.jalvidor.livenote.sync

class WebDavException(message: String) : Exception(message) {
    val isRetryable: Boolean
        get() {
            val body = message ?: return false
            return body.contains("503") || body.contains("429")
        }
}
