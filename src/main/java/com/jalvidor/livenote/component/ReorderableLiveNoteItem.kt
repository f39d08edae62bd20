package com.jalvidor.livenote.component

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.jalvidor.livenote.data.LiveNoteModel
import org.burnoutcrew.reorderable.ReorderableItem
import org.burnoutcrew.reorderable.ReorderableLazyGridState

/**
 * Grid item content: a reorderable project card for the note at the given index.
 */
internal class ReorderableLiveNoteItem(
    private val items: List<LiveNoteModel>,
    private val reorderState: ReorderableLazyGridState,
    private val showBackgroundPicker: Boolean,
    private val callbacks: ProjectCoverCallbacks,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(gridScope: LazyGridItemScope, index: Int) {
        // The index comes from the grid, so items must be the same list the grid was given.
        val model = items[index]
        // ReorderableItem is an extension on LazyGridItemScope and needs the grid scope as its
        // receiver.
        with(gridScope) {
            // This key must equal the grid's key for the item, the note id, or dragging cannot
            // find it.
            ReorderableItem(reorderState, key = model.id) { _ ->
                LiveNoteProjectCard(
                    liveNoteModel = model,
                    onClick = { callbacks.onOpenProject(model.id) },
                    onDelete = { callbacks.onDelete(model.id) },
                    onEditCoverAndTitle = { callbacks.onEditCoverAndTitle(model) },
                    onExportPdf = { callbacks.onExportPdf(model.id) },
                    onExportNote = { callbacks.onExportNote(model.id) },
                    zoomList = showBackgroundPicker,
                )
            }
        }
    }
}

/**
 * Grid cell content for one project, as [ProjectGridItems] builds it: the reorderable card of
 * [ReorderableLiveNoteItem], keyed by the project id like the grid item.
 */
@Composable
internal fun LazyGridItemScope.ProjectItemContent(
    project: LiveNoteModel,
    reorderState: ReorderableLazyGridState,
    showBackgroundPicker: Boolean,
    callbacks: ProjectCoverCallbacks,
) {
    ReorderableLiveNoteItem(listOf(project), reorderState, showBackgroundPicker, callbacks)(this, 0)
}
