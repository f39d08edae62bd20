/*
 * Finds the project with the given id and passes it to onEditCoverAndTitle; an unknown id does
 * nothing, and with duplicate ids the first match wins.
 */
package com.jalvidor.livenote.component

import com.jalvidor.livenote.data.LiveNoteModel

internal class ProjectIdSelectHandler(
    private val projects: List<LiveNoteModel>,
    private val callbacks: ProjectCoverCallbacks
) : (String) -> Unit {
    override fun invoke(projectId: String) {
        projects.firstOrNull { it.id == projectId }?.let { callbacks.onEditCoverAndTitle(it) }
    }
}
