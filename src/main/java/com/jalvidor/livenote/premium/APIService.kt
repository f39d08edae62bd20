/*
 * Declares the Retrofit interface for the premium backend, and every call is a suspend function
 * run from a coroutine. POST endpoints take a flat string map as the request body, covering user
 * info, premium state, two kinds of payment order info, and sending and checking SMS codes. GET
 * endpoints fetch the price and settings.
 */
package com.jalvidor.livenote.premium

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface APIService {

    @POST("livenoteUserInfo")
    suspend fun userInfo(@Body params: Map<String, String>): DataResponse<UserInfo>

    @POST("getLiveNoteOrderInfo")
    suspend fun getOrderInfo(@Body params: Map<String, String>): AlipayDataResponse

    @POST("getLiveNoteWxpayOrderInfo")
    suspend fun getWxpayOrderInfo(@Body params: Map<String, String>): WxpayDataResponse
    @POST("getLiveNotePremiumState")
    suspend fun premiumState(@Body params: Map<String, String>): DataResponse<UserInfo>

    @POST("sendSmsVerifyCode")
    suspend fun sendSmsVerifyCode(@Body params: Map<String, String>): DataResponse<SMSInfo>

    @POST("checkSmsVerifyCode")
    suspend fun checkSmsVerifyCode(@Body params: Map<String, String>): DataResponse<SMSInfo>

    @GET("livenotePrice")
    suspend fun getPrice(): DataResponse<InAppPrice>

    @GET("settings")
    suspend fun fetchSetting(): DataResponse<Settings>
}
