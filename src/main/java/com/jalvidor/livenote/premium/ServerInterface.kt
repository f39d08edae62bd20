/*
 * Builds two Retrofit clients, each with Gson conversion and a NetworkConnectionInterceptor, one
 * for the app's server and one for a fixed payment host, and exposes service proxies over them.
 * Each proxy is made on first access, which builds its Retrofit and OkHttp client in turn.
 * isConnected separately checks the device's active network through ConnectivityManager.
 */
package com.jalvidor.livenote.premium

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.google.gson.GsonBuilder
import com.jalvidor.livenote.LiveNoteApplication
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Built on first access, so LiveNoteApplication.appContext is read then rather than when this file
 * loads. The JVM system property livenote.server.url, when set, replaces the server's base URL.
 */
private val retrofit: Retrofit by lazy {
    val gson = GsonBuilder().create()
    val client = OkHttpClient().newBuilder()
        .apply {
            addInterceptor(NetworkConnectionInterceptor(LiveNoteApplication.appContext))
        }.build()
    Retrofit.Builder()
        .client(client)
        .baseUrl(System.getProperty("livenote.server.url", "https://api.notes-server.example/"))
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
}

/**
 * Set up like retrofit but always pointed at the payment host, with no property override, and with
 * its own OkHttpClient instance.
 */
private val alipayRetrofit: Retrofit by lazy {
    val gson = GsonBuilder().create()
    val client = OkHttpClient().newBuilder()
        .apply {
            addInterceptor(NetworkConnectionInterceptor(LiveNoteApplication.appContext))
        }.build()
    Retrofit.Builder()
        .client(client)
        .baseUrl("https://api.pay.yungouos.com/")
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
}

/**
 * Reading apiService first forces retrofit to be built, so every call through it passes the
 * interceptor.
 */
val apiService: APIService by lazy {
    retrofit.create(APIService::class.java)
}

val alipayService: AlipayAPIService by lazy {
    alipayRetrofit.create(AlipayAPIService::class.java)
}

fun isConnected() : Boolean {
    val connectivityManager = LiveNoteApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // This is null when there is no active network, so the result is then false.
    val activeNetworkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
    return activeNetworkInfo != null && activeNetworkInfo.isConnected
}
