/*
 * Requests a WeChat Pay order from the backend and hands it to the WeChat SDK. getWxpayOrderAndPay
 * builds request parameters, calls apiService on GlobalScope, and on code 0 decodes the returned
 * data string into WxpayOrderInfo for toWxpay, which registers the app ID and sends a PayReq.
 * Failures are shown as toasts launched on the caller's coroutineScope, and end runs before any
 * toast or payment.
 */
package com.jalvidor.livenote.premium

import android.util.Log
import android.widget.Toast
import com.jalvidor.livenote.LiveNoteApplication
import com.jalvidor.livenote.MainActivity
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

private const val AppID = "YOUR_WECHAT_APP_ID"

fun toWxpay(orderInfo: WxpayOrderInfo) {
    val api = WXAPIFactory.createWXAPI(LiveNoteApplication.appContext, AppID)
    // The API is created and registered again on every call, before sendReq.
    val result = api.registerApp(AppID)
    Log.d("Wxpay Register", result.toString())
    // Each field is copied unchanged from the decoded order; package needs backquotes because it
    // is a Kotlin keyword.
    val req = PayReq()
    req.appId = orderInfo.appid
    req.partnerId = orderInfo.partnerid
    req.prepayId = orderInfo.prepayid
    req.packageValue = orderInfo.`package`
    req.nonceStr = orderInfo.noncestr
    req.timeStamp = orderInfo.timestamp
    req.sign = orderInfo.sign
    api.sendReq(req)
}

fun getWxpayOrderAndPay(
    userID: String,
    phone: String,
    price: Int? = null,
    coroutineScope: CoroutineScope,
    end: () -> Unit
) {
    GlobalScope.launch {
        var params: MutableMap<String, String> = mutableMapOf()
        if (userID.isNotEmpty()) params["userID"] = userID
        // userID takes precedence, so ("", valid phone) sends only phone, while ("u1", phone)
        // sends only userID=u1.
        if (params.isEmpty() && checkPhoneNum(phone)) {
            params["phone"] = phone
        }
        if (price != null) {
            params["price"] = price.toString()
        }
        Log.d("Order params", params.toString())
        try {
            val result = apiService.getWxpayOrderInfo(params)
            if (result != null) {
                end()
                Log.d("Order", result.toString())
                // A missing code counts as failure, just like any non-zero code.
                if (result.code == null || result.code != 0) {
                    coroutineScope.launch {
                        Toast.makeText(
                            MainActivity.activity,
                            result.msg,
                            Toast.LENGTH_LONG
                        )
                            .show()
                    }
                } else {
                    if (result.data != null) {
                        // Unknown server fields are ignored instead of failing decoding.
                        val jsonCoder = Json { ignoreUnknownKeys = true }
                        val wxpayOrderInfo = jsonCoder.decodeFromString<WxpayOrderInfo>(result.data)
                        toWxpay(wxpayOrderInfo)
                    }
                }
            }
        } catch (e: Exception) {
            end()
            coroutineScope.launch {
                // Only this exception type gets a fixed message; all others show e.message.
                if (e is NoConnectivityException) {
                    Toast.makeText(MainActivity.activity, "请连接网络", Toast.LENGTH_LONG)
                        .show()
                } else {
                    Log.d("WxpayService", e.message.toString())
                    Toast.makeText(MainActivity.activity, e.message, Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }
}

fun getAppID(): String {
    return AppID
}
