/*
 * Handles the result of the agreement sheet as a one-argument callback. A null case closes the
 * privacy sheet and saves acceptance in shared preferences, the Agreement and Privacy cases each
 * pass a URL to toApp, and any other case does nothing.
 */
package com.jalvidor.livenote

import android.content.Context
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import com.jalvidor.widgettodo.instruction.AgreementCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class AgreementCaseLambda(
  private val coroutineScope: CoroutineScope,
  private val privacyState: SheetState,
  private val showPrivacy: MutableState<Boolean>,
) : Function1<AgreementCase?, Unit> {
  override fun invoke(ac: AgreementCase?) {
    when (ac) {
      // A null case means the privacy notice was accepted.
      null -> {
        // Hiding the sheet is a suspending call, so this branch runs in the scope it is given
        // instead of inline.
        coroutineScope.launch {
          privacyState.hide()
          showPrivacy.value = false
          val editor = LiveNoteApplication.appContext
            .getSharedPreferences("LIVENOTE_PREFERENCE", Context.MODE_PRIVATE).edit()
          editor.putBoolean("Privacy_Confirm_Key", true)
          editor.apply()
          privacyState.hide()
        }
      }
      AgreementCase.Agreement -> {
        toApp("https://docs.example/livenote/terms")
      }
      AgreementCase.Privacy -> {
        toApp(PrivacyURL)
      }
      else -> {}
    }
  }
}
