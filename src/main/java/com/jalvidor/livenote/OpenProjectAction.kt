/*
 * Binds a project to the open callback, so invoking it passes that project's id to onOpenProject.
 */
package com.jalvidor.livenote

import com.jalvidor.livenote.data.LiveNoteModel

internal class OpenProjectAction(
  private val onOpenProject: Function1<String, Unit>,
  private val project: LiveNoteModel,
) : Function0<Unit> {
  override fun invoke() {
    onOpenProject(project.id)
  }
}
