/*
 * Renders one cell of a reorderable photo grid. It maps an index to a file name, looks up that
 * photo's item, selection state and file URI from the project, and passes them with the shared
 * styling and callbacks to ViewerPageGridTile inside a ReorderableItem.
 */
package com.jalvidor.livenote

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.jalvidor.livenote.data.LiveNoteModel
import com.jalvidor.livenote.data.projectFileUri
import com.jalvidor.livenote.ui.theme.PaperPalette
import org.burnoutcrew.reorderable.ReorderableItem
import org.burnoutcrew.reorderable.ReorderableLazyGridState

/**
 * Holds the values that are the same for every cell, so each cell call only needs its index.
 */
class ViewerPageGridItemContent(
    private val items: List<String>,
    private val project: LiveNoteModel,
    private val selectedFileNames: Set<String>,
    private val context: Context,
    private val reorderState: ReorderableLazyGridState,
    private val tileAspect: Float,
    private val cornerRadius: Dp,
    private val isDeleteMode: Boolean,
    private val tileBackground: Color,
    private val onToggleSelection: (String) -> Unit,
    private val onOpenPhoto: (String) -> Unit,
    private val innerPadding: Dp,
    private val paper: PaperPalette
) {
    @Composable
    fun LazyGridItemScope.invoke(index: Int) {
        // The index must lie within items; an out-of-range index throws.
        val fileName = items[index]
        val item = project.getPhotoItem(fileName)
        val selected = selectedFileNames.contains(fileName)
        val imageUri = projectFileUri(context, project.id, fileName)

        // The key joins the project id and file name, so the same file name in another project
        // gets a different key; the reorder state identifies dragged items by this key.
        ReorderableItem(reorderState, key = "${project.id}_$fileName") {
            ViewerPageGridTile(
                tileAspect = tileAspect,
                cornerRadius = cornerRadius,
                isDeleteMode = isDeleteMode,
                tileBackground = tileBackground,
                onToggleSelection = onToggleSelection,
                fileName = fileName,
                onOpenPhoto = onOpenPhoto,
                innerPadding = innerPadding,
                selected = selected,
                item = item,
                project = project,
                imageUri = imageUri,
                paper = paper
            )
        }
    }
}
