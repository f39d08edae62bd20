/*
 * Reads the pending delete id and clears it, then passes it to onDeleteProject only if it was not
 * null.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableState

private class ConfirmDeleteLambda(
  private val onDeleteProject: Function1<String, Unit>,
  private val pendingDeleteId: MutableState<String?>,
) : Function0<Unit> {
  override fun invoke() {
    val id = pendingDeleteId.value
    pendingDeleteId.value = null
    if (id != null) {
      onDeleteProject(id)
    }
  }
}
