/*
 * Renders one grid cell per index. It reads the note at that index, wraps it in a reorderable item
 * keyed by the note's id, and shows it as a horizontal project card whose callbacks each carry
 * that note. Delete only hands the note and the shared pending-delete state to the delete action,
 * and export calls the export callback with the note id.
 */
package com.jalvidor.livenote

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jalvidor.livenote.component.HorizontalProjectCard
import com.jalvidor.livenote.data.LiveNoteModel
import org.burnoutcrew.reorderable.ReorderableItem
import org.burnoutcrew.reorderable.ReorderableLazyGridState

// Grid cell content: each project card is wrapped so it can be dragged to reorder.
@OptIn(ExperimentalFoundationApi::class)
class LiveNoteItemContent(
    private val items: List<LiveNoteModel>,
    private val reorderState: ReorderableLazyGridState,
    private val onOpenProject: (String) -> Unit,
    private val pendingDeleteId: MutableState<String?>,
    private val onManagePhotos: (String) -> Unit,
    private val onExportPdf: (String) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws if index is outside items, so the grid's item count must match this list.
        val note = items[index]
        // Keyed by id, so the reorder state follows a card by identity, not position.
        scope.ReorderableItem(reorderState, key = note.id) {
            HorizontalProjectCard(
                liveNoteModel = note,
                onClick = OpenProjectAction(onOpenProject, note),
                onDelete = DeleteProjectAction(note, pendingDeleteId),
                onManagePhotos = ManagePhotosAction(onManagePhotos, note),
                onExportPdf = { onExportPdf(note.id) },
            )
        }
    }
}
