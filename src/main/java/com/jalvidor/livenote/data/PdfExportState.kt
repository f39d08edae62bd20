/*
 * Represents each PDF export phase: idle, in progress with current of total for a named project,
 * done with its output file, or failed with a message.
 */
package com.jalvidor.livenote.data

import java.io.File

// PDF 导出状态
sealed class PdfExportState {
    object Idle : PdfExportState()
    data class InProgress(val current: Int, val total: Int, val projectName: String) : PdfExportState()
    data class Done(val file: File) : PdfExportState()
    data class Error(val message: String) : PdfExportState()
}
