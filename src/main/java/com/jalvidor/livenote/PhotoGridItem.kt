/*
 * Renders one cell of a reorderable photo grid. The index picks a file name from items, and the
 * cell is wrapped in ReorderableItem so it can be dragged. The shared showDeleteDialog and
 * showMenu states hold the file name whose dialog or menu is open, or null when closed. Choosing a
 * cover saves it through the view model, updates the local liveNoteModel and then closes the menu.
 */
package com.jalvidor.livenote

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.jalvidor.livenote.data.LiveNoteModel
import com.jalvidor.livenote.data.LiveNoteViewModel

import org.burnoutcrew.reorderable.ReorderableItem
import org.burnoutcrew.reorderable.ReorderableLazyGridState

class PhotoGridItem(
    private val items: List<String>,
    private val reorderState: ReorderableLazyGridState,
    private val currentProject: LiveNoteModel,
    private val showDeleteDialog: MutableState<String?>,
    private val showMenu: MutableState<String?>,
    private val viewModel: LiveNoteViewModel,
    private val liveNoteModel: MutableState<LiveNoteModel>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be within items, or the list lookup throws.
        val fileName = items[index]
        with(scope) {
            // The key joins the project id and the file name, so project 7 with a.jpg gives
            // "7_a.jpg".
            ReorderableItem(reorderState, key = "${currentProject.id}_$fileName") {
                PhotoItem(
                    currentProject.id,
                    fileName,
                    (fileName == currentProject.coverFile),
                    { showDeleteDialog.value = fileName },
                    { showMenu.value = fileName },
                    { showMenu.value = null },
                    (showMenu.value == fileName),
                    {
                        // Make this photo the cover, both in storage and in the local state
                        viewModel.updateProject(liveNoteModel.value.copy(coverFile = fileName))
                        liveNoteModel.value = liveNoteModel.value.copy(coverFile = fileName)
                        showMenu.value = null
                    }
                )
            }
        }
    }
}
