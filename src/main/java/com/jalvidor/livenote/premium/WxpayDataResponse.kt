/*
 * All three fields are nullable, so a field missing from the response becomes null.
 */
package com.jalvidor.livenote.premium

data class WxpayDataResponse(
    val code: Int?,
    val data: String?,
    val msg: String?
)
