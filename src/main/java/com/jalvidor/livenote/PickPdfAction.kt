/*
 * Passes the PDF MIME type to the launcher, then sets the import-picker flag false. The picked Uri
 * or null reaches the launcher's callback.
 */
package com.jalvidor.livenote

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

class PickPdfAction(
    private val pdfLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val showImportPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        pdfLauncher.launch(arrayOf("application/pdf"))
        showImportPicker.value = false
    }
}
