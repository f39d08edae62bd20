/*
 * Groups project-cover action handlers; four receive a String, while cover-and-title editing
 * receives the whole LiveNoteModel.
 */
package com.jalvidor.livenote.component

import com.jalvidor.livenote.data.LiveNoteModel

data class ProjectCoverCallbacks(
    val onOpenProject: (String) -> Unit,
    val onDelete: (String) -> Unit,
    val onEditCoverAndTitle: (LiveNoteModel) -> Unit,
    val onExportPdf: (String) -> Unit,
    val onExportNote: (String) -> Unit,
)
