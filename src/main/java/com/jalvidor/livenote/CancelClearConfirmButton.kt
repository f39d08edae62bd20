/*
 * Renders the confirmation's 取消 button, whose click runs CancelClearConfirmAction to hide the
 * dialog.
 */
package com.jalvidor.livenote

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class CancelClearConfirmButton(
    private val showClearConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // remember has no keys, so the action built on first composition is reused on later
        // recompositions.
        TextButton(onClick = remember { CancelClearConfirmAction(showClearConfirm) }) { Text("取消") }
    }
}
