package com.jalvidor.livenote

import com.jalvidor.livenote.data.LiveNoteModel

/**
 * Builds a project-scoped grid item key in the `"$projectId_$fileName"` format.
 */
internal class ProjectFileKey(
    private val project: LiveNoteModel,
) : (String) -> Any {
    /**
     * The project id prefix keeps keys unique across projects, so project 7 with "a.jpg" gives
     * "7_a.jpg".
     */
    override fun invoke(fileName: String): Any = "${project.id}_$fileName"
}
