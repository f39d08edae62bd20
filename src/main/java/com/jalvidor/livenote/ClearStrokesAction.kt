/*
 * Confirms a clear: removes every committed stroke from the ink document through a Clear command,
 * refreshes the stroke snapshot and UI revision, then closes the confirmation.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.jalvidor.livenote.editElement.Stroke
import com.jalvidor.livenote.handwriting.InkCommand
import com.jalvidor.livenote.handwriting.InkDocument

class ClearStrokesAction(
    private val inkDocument: InkDocument,
    private val strokesSnapshot: MutableState<List<Stroke>>,
    private val inkUiRevision: MutableIntState,
    private val showClearConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val committed = inkDocument.strokes
        // With no committed strokes, no command is executed, but the dialog still closes below.
        if (committed.isNotEmpty()) {
            inkDocument.execute(InkCommand.Clear(committed))
            refreshStrokes(inkDocument, strokesSnapshot, inkUiRevision)
        }
        showClearConfirm.value = false
    }
}
