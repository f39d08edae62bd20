/*
 * Cancels a pending delete by setting the shared id to null, so nothing is deleted.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableState

/**
 * 取消删除：仅清空 [pendingDeleteId]，不删除。
 */
class ClearPendingDeleteAction(
    private val pendingDeleteId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        pendingDeleteId.value = null
    }
}
