package com.jalvidor.livenote.premium

// Result of an API call: data, a business error code, or a thrown error
sealed class ApiResponse<out T> {
    data class Ok<T>(val data: T) : ApiResponse<T>()

    data class BizError(val errcode: Int, val msg: String) : ApiResponse<Nothing>()

    data class OtherError(val throwable: Throwable) : ApiResponse<Nothing>()
}
