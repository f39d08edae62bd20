/*
 * Retrofit interface that form-posts order parameters to api/pay/alipay/appPay and returns an
 * AlipayDataResponse.
 */
package com.jalvidor.livenote.premium

import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface AlipayAPIService {
    @FormUrlEncoded
    @POST("api/pay/alipay/appPay")
    suspend fun getOrderInfo(@FieldMap params: Map<String, String?>): AlipayDataResponse

}
