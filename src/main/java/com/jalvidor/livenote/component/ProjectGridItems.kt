/*
 * Fills a lazy grid with one item per project, each drawn by ProjectItemContent with the shared
 * reorder state, picker flag and callbacks.
 */
package com.jalvidor.livenote.component

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import com.jalvidor.livenote.data.LiveNoteModel
import org.burnoutcrew.reorderable.ReorderableLazyGridState

internal class ProjectGridItems(
    private val projects: List<LiveNoteModel>,
    private val reorderState: ReorderableLazyGridState,
    private val showBackgroundPicker: Boolean,
    private val callbacks: ProjectCoverCallbacks
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        // Keying by id keeps each item's state with its project when reordered; duplicate ids make
        // the grid throw.
        scope.items(
            items = projects,
            key = { it.id }
        ) { project ->
            ProjectItemContent(project, reorderState, showBackgroundPicker, callbacks)
        }
    }
}
