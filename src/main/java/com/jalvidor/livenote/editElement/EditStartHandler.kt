/*
 * Asks for editing mode only for a TEXT element that is already selected and not yet editing. The
 * flags are fixed at construction, so a new handler is needed when they change.
 */
package com.jalvidor.livenote.editElement

import androidx.compose.ui.geometry.Offset

internal class EditStartHandler(
    private val element: EditableElement,
    private val isSelected: Boolean,
    private val isEditing: Boolean,
    private val onEditingChange: (Boolean) -> Unit
) : (Offset) -> Unit {

    override fun invoke(p1: Offset) {
        if (element.type == ElementType.TEXT && isSelected && !isEditing) {
            onEditingChange(true)
        }
    }
}
