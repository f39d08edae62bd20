/*
 * Confirms a pending delete. The id is read and cleared first, then passed to the delete callback.
 * A null id deletes nothing.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableState

/**
 * 删除确认回调：读取并清空 [pendingDeleteId]，再删除对应 Project。
 */
class ConfirmDeleteAction(
    private val onDeleteProject: (String) -> Unit,
    private val pendingDeleteId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val id = pendingDeleteId.value
        pendingDeleteId.value = null
        if (id != null) onDeleteProject(id)
    }
}
