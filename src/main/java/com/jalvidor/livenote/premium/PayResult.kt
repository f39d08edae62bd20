package com.jalvidor.livenote.premium

/**
 * The map that the Alipay SDK's payV2 returns: resultStatus ("9000" is a successful payment) and
 * memo, the SDK's message for the user.
 */
class PayResult(rawResult: Map<String, String?>) {
    val resultStatus: String? = rawResult["resultStatus"]
    val memo: String? = rawResult["memo"]
}
