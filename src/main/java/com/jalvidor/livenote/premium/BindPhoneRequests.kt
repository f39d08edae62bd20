package com.jalvidor.livenote.premium

import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.jalvidor.livenote.LiveNoteApplication
import com.jalvidor.livenote.MainActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope

/**
 * Asks the server to send an SMS code to the number in param. Success moves the dialog to Sended
 * (countdown and code entry); any failure returns it to None so the number can be sent again.
 */
suspend fun sendVerifyCode(param: Map<String, String>, smsState: MutableState<SMSState>) {
    try {
        val response = apiService.sendSmsVerifyCode(param)
        Log.d("Send SMS", response.toString())
        if (response.status == 0) {
            smsState.value = SMSState.Sended
        } else {
            smsState.value = SMSState.None
            Toast.makeText(MainActivity.activity, response.message, Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        smsState.value = SMSState.None
        StartRequestErrorToast(e)()
    }
}

/**
 * Checks the typed code with the server. A valid code binds the number through bindPhoneFunc; a
 * wrong one shows the server's message in errMsg and returns to code entry.
 */
suspend fun verifyPhoneCode(
    param: Map<String, String>,
    bindPhoneFunc: (phone: String) -> Job,
    phoneNumber: MutableState<String>,
    smsState: MutableState<SMSState>,
    errMsg: MutableState<String>
) {
    try {
        val response = apiService.checkSmsVerifyCode(param)
        Log.d("Check SMS", response.toString())
        if (response.status == 0) {
            bindPhoneFunc(phoneNumber.value)
        } else {
            smsState.value = SMSState.Sended
            errMsg.value = response.message
        }
    } catch (e: Exception) {
        smsState.value = SMSState.Sended
        StartRequestErrorToast(e)()
    }
}

/**
 * Fetches the user of the verified number and keeps its user ID, the number and its premium state
 * in the model and the LIVENOTE_PREFERENCE prefs. Binding for RestorePremium then asks the server
 * for the premium state. exit(false) closes the dialog as a completed bind.
 */
suspend fun bindPhone(
    model: PremiumViewModel,
    phone: String,
    exit: (isCancel: Boolean) -> Unit,
    smsState: MutableState<SMSState>,
    scene: BindPhoneScene
) {
    smsState.value = SMSState.FetchUserInfo
    try {
        val response = apiService.userInfo(mapOf("phone" to phone))
        Log.d("User info", response.toString())
        val userInfo: UserInfo? = response.data
        if (response.status == 0 && userInfo != null) {
            model.userID.value = userInfo.uuid
            model.bindPhoneNumber.value = phone
            model.isProAccount.value = userInfo.premium
            editor(LiveNoteApplication.appContext)
                .putString("USERID", userInfo.uuid)
                .putString("BIND_PHONE_NUMBER", phone)
                .putBoolean("PRO_ACCOUNT", userInfo.premium)
                .commit()
            if (scene == BindPhoneScene.RestorePremium) {
                coroutineScope { PremiumStateCheck(this)() }
            }
            exit(false)
        } else {
            smsState.value = SMSState.Sended
            Toast.makeText(MainActivity.activity, response.message, Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        smsState.value = SMSState.Sended
        StartRequestErrorToast(e)()
    }
}
