/*
 * Binds a project to the photo callback, so invoking it passes that project's id to
 * onManagePhotos.
 */
package com.jalvidor.livenote

import com.jalvidor.livenote.data.LiveNoteModel

internal class ManagePhotosAction(
  private val onManagePhotos: Function1<String, Unit>,
  private val project: LiveNoteModel,
) : Function0<Unit> {
  override fun invoke() {
    onManagePhotos(project.id)
  }
}
