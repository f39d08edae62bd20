package com.jalvidor.livenote.premium

import kotlinx.serialization.Serializable

/**
 * The WeChat Pay order the server sends as a JSON string in WxpayDataResponse.data; its fields are
 * handed to the SDK's PayReq.
 */
@Serializable
data class WxpayOrderInfo(
    val appid: String,
    val partnerid: String,
    val prepayid: String,
    val `package`: String,
    val noncestr: String,
    val timestamp: String,
    val sign: String
)
