/*
 * Represents a PDF import as one of four sealed states.
 */
package com.jalvidor.livenote.data

sealed class PdfImportState {
    object Idle : PdfImportState()
    /**
     * Progress holds current and total counts plus a name.
     */
    data class InProgress(val current: Int, val total: Int, val name: String) : PdfImportState()
    data class Done(val projectId: String) : PdfImportState()
    data class Error(val message: String) : PdfImportState()
}
