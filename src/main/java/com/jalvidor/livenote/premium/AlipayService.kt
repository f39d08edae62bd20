/*
 * Pays through Alipay: getAlipayOrderAndPay asks the server for an order string in a GlobalScope
 * coroutine and, on code 0, hands that string to toAlipay. toAlipay runs PayTask.payV2 on a new
 * thread and posts the result map to mHandler, which grants the pro account on success or shows
 * the memo as a toast.
 */
package com.jalvidor.livenote.premium

import android.os.Handler
import android.os.Message
import android.util.Log
import android.widget.Toast
import com.alipay.sdk.app.PayTask
import com.jalvidor.livenote.LiveNoteApplication
import com.jalvidor.livenote.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Every message is read as a pay result, because msg.what is never checked.
 */
private val mHandler: Handler = object : Handler() {
    override fun handleMessage(msg: Message) {
        val payResult = PayResult(msg.obj as Map<String, String?>)
        // "9000" is the Alipay status for a successful payment
        if (payResult.resultStatus == "9000") {
            // Success is recorded both in PremiumViewModel.isProAccount and under the PRO_ACCOUNT
            // key written through editor.
            PremiumViewModel.isProAccount.value = true
            val editor = editor(LiveNoteApplication.appContext)
            editor.putBoolean("PRO_ACCOUNT", true)
            editor.commit()
        } else Toast.makeText(MainActivity.activity, payResult.memo, Toast.LENGTH_LONG).show()
    }

}

fun toAlipay(info: String) {
    val runnable = Runnable {
        val alipay = PayTask(MainActivity.activity)
        // The result map from payV2 goes back to mHandler as msg.obj.
        val result = alipay.payV2(info, true)
        val msg = Message()
        msg.what = 1
        msg.obj = result
        mHandler.sendMessage(msg)
    }
    val payThread = Thread(runnable)
    payThread.start()
}

fun getAlipayOrderAndPay(
    userID: String,
    phone: String,
    price: Int? = null,
    coroutineScope: CoroutineScope,
    end: () -> Unit
) {
    GlobalScope.launch {
        val params = mutableMapOf<String, String>()
        if (userID.isNotEmpty()) params["userID"] = userID
        // userID takes precedence: phone is sent only when userID is empty and checkPhoneNum
        // passes, so an empty userID with a valid phone gives {phone=...}.
        if (params.isEmpty() && checkPhoneNum(phone)) {
            params["phone"] = phone
        }
        price?.let {
            params["price"] = it.toString()
        }
        Log.d("Order params", params.toString())
        try {
            apiService.getOrderInfo(params)?.let {
                // end() runs on both the reply path and the exception path, before any payment
                // starts or any toast is shown.
                end()
                Log.d("Order", it.toString())
                if (it.code == 0) {
                    // A code 0 reply with null data starts no payment and shows nothing.
                    it.data?.let { toAlipay(it) }
                } else coroutineScope.launch {
                    Toast.makeText(
                        MainActivity.activity,
                        it.msg,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        } catch (e: Exception) {
            end()
            coroutineScope.launch {
                if (e is NoConnectivityException)
                    Toast.makeText(
                        MainActivity.activity, "请连接网络", Toast.LENGTH_LONG
                    ).show()
                else Toast.makeText(
                    MainActivity.activity,
                    e.message,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}

fun getMHandler(): Handler {
    return mHandler;
}
