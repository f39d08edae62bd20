/*
 * Saves the editor's current elements, strokes and stroke layer through onSave, then leaves the
 * screen with onBack.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableState
import com.jalvidor.livenote.data.StrokeLayer
import com.jalvidor.livenote.editElement.EditableElement
import com.jalvidor.livenote.editElement.Stroke

class SaveAndBackAction(
    private val onSave: (List<EditableElement>, List<Stroke>, StrokeLayer) -> Unit,
    private val onBack: () -> Unit,
    private val editableElements: MutableState<List<EditableElement>>,
    private val strokesSnapshot: MutableState<List<Stroke>>,
    private val strokeLayer: MutableState<StrokeLayer>,
) : () -> Unit {
    override fun invoke() {
        // The three values are read when the click happens, and saving runs before onBack, so the
        // handed-over state predates navigation.
        onSave(editableElements.value, strokesSnapshot.value, strokeLayer.value)
        onBack()
    }
}
