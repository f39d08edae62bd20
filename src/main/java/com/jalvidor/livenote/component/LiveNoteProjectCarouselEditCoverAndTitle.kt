/*
 * Binds a project to an id-taking edit-cover-and-title callback, which yields a no-argument
 * handler.
 */
package com.jalvidor.livenote.component

import com.jalvidor.livenote.data.LiveNoteModel

internal class LiveNoteProjectCarouselEditCoverAndTitle(
    private val onEditCoverAndTitle: (String) -> Unit,
    private val project: LiveNoteModel
) : () -> Unit {
    override fun invoke() {
        // The id is read on each invoke, not captured at construction.
        onEditCoverAndTitle(project.id)
    }
}
