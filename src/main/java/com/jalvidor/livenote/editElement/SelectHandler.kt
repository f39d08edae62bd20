/*
 * Toggles selection: when not editing, a selected element sends null to deselect, otherwise it
 * sends its own id; while editing it does nothing.
 */
package com.jalvidor.livenote.editElement

import androidx.compose.ui.geometry.Offset

internal class SelectHandler(
    private val isEditing: Boolean,
    private val isSelected: Boolean,
    private val onSelect: (String?) -> Unit,
    private val element: EditableElement
) : (Offset) -> Unit {

    override fun invoke(p1: Offset) {
        if (!isEditing) {
            if (isSelected) onSelect(null) else onSelect(element.id)
        }
    }
}
