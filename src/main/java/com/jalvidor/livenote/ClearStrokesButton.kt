/*
 * Renders the 清空 confirm button. Clicking it runs ClearStrokesAction with the shared ink document,
 * stroke snapshot, revision counter and dialog flag, which clears the strokes and closes the
 * dialog.
 */
package com.jalvidor.livenote

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.jalvidor.livenote.editElement.Stroke
import com.jalvidor.livenote.handwriting.InkDocument

class ClearStrokesButton(
    private val inkDocument: InkDocument,
    private val strokesSnapshot: MutableState<List<Stroke>>,
    private val inkUiRevision: MutableIntState,
    private val showClearConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = ClearStrokesAction(inkDocument, strokesSnapshot, inkUiRevision, showClearConfirm),
        ) {
            Text("清空")
        }
    }
}
