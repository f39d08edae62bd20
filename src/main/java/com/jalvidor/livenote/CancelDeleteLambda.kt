/*
 * Clears the pending delete id, dropping any delete that is waiting for confirmation.
 */
package com.jalvidor.livenote

import androidx.compose.runtime.MutableState

private class CancelDeleteLambda(
  private val pendingDeleteId: MutableState<String?>,
) : Function0<Unit> {
  override fun invoke() {
    pendingDeleteId.value = null
  }
}
