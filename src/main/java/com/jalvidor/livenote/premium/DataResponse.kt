/*
 * Generic wrapper pairing a payload of type T with nullable status and message.
 */
package com.jalvidor.livenote.premium

data class DataResponse<T>(val status: Int?, val message: String, val data: T)
