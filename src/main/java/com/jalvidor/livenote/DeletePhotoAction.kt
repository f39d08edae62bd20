package com.jalvidor.livenote

import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * A [Function0] that deletes the photo pending confirmation, removes it from the list and closes
 * the delete dialog and the photo menu, when invoked.
 */
internal class DeletePhotoAction(
    private val onDeletePhoto: (String) -> Unit,
    private val items: SnapshotStateList<String>,
    private val showDeleteDialog: MutableState<String?>,
    private val showMenu: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val name = showDeleteDialog.value
        // Null means no delete is pending, so a repeated call does nothing.
        if (name != null) {
            onDeletePhoto(name)
            // If a name repeats, only its first occurrence is removed.
            items.remove(name)
            // The pending name is cleared only after deletion and removal, since both use it.
            showDeleteDialog.value = null
            showMenu.value = null
            Log.d("PhotoManagementScreen", "Item removed: $name, remaining: ${items.size}")
        }
    }
}
