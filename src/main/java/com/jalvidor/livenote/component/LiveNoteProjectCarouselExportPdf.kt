/*
 * Binds a project to an id-taking export-PDF callback, which yields a no-argument handler.
 */
package com.jalvidor.livenote.component

import com.jalvidor.livenote.data.LiveNoteModel

internal class LiveNoteProjectCarouselExportPdf(private val onExportPdf: (String) -> Unit, private val project: LiveNoteModel) : () -> Unit {
    override fun invoke() {
        // The id is read on each invoke, not captured at construction.
        onExportPdf(project.id)
    }
}
