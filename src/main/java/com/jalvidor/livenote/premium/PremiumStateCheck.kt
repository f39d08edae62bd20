/*
 * Asks the server whether the current user is premium and applies the answer to shared state. The
 * user is identified by the stored user ID, or by the bound phone number when there is no ID and
 * the number passes checkPhoneNum. A premium reply sets PremiumViewModel.isProAccount and persists
 * PRO_ACCOUNT; any other reply shows the server's message. Toasts are launched in the scope passed
 * to the constructor.
 */
package com.jalvidor.livenote.premium

import android.util.Log
import com.jalvidor.livenote.LiveNoteApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.widget.Toast

internal class PremiumStateCheck(private val coroutineScope: CoroutineScope) {

    suspend operator fun invoke() {
        val params = mutableMapOf<String, String>()
        PremiumViewModel.userID.value?.let {
            params["userID"] = it
        }
        // The phone is sent only when no user ID was added, so the ID wins when both exist.
        if (params.isEmpty() && checkPhoneNum(PremiumViewModel.bindPhoneNumber.value)) {
            params["phone"] = PremiumViewModel.bindPhoneNumber.value
        }
        val response = apiService.premiumState(params)
        // A null response changes nothing and shows no toast.
        response?.let {
            val scope = coroutineScope
            Log.d("get premium state", it.toString())
            // Status 0 with null data, or with premium false, falls through to the else branch and
            // toasts the message.
            if (it.status == 0 && it.data != null && it.data!!.premium) {
                PremiumViewModel.isProAccount.value = true
                editor(LiveNoteApplication.appContext)
                    .putBoolean("PRO_ACCOUNT", true)
                    .commit()
                scope.launch {
                    Toast.makeText(LiveNoteApplication.appContext, "已恢复付费用户", Toast.LENGTH_LONG)
                        .show()
                }
            } else {
                scope.launch {
                    Toast.makeText(
                        LiveNoteApplication.appContext,
                        it.message,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }
}
