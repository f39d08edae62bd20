/*
 * Stores this project's id in the pending delete state, which records a delete request without
 * removing anything yet.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableState
import com.jalvidor.livenote.data.LiveNoteModel

internal class DeleteProjectAction(
  private val project: LiveNoteModel,
  private val pendingDeleteId: MutableState<String?>,
) : Function0<Unit> {
  override fun invoke() {
    pendingDeleteId.value = project.id
  }
}
