/*
 * Server reply to an order request; when code is 0, data holds the Alipay order string.
 */
package com.jalvidor.livenote.premium

data class AlipayDataResponse(val code: Int?, val data: String?, val msg: String?)
