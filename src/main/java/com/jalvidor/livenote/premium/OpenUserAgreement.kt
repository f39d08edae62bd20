/*
 * A callable object that opens the user agreement document by passing its fixed URL to toApp.
 */
package com.jalvidor.livenote.premium

import com.jalvidor.livenote.toApp

internal object OpenUserAgreement : () -> Unit {
    override fun invoke() {
        val url =
            "https://docs.example/livenote/user-agreement?singleDoc# 《LiveNote 用户协议》"
        toApp(url)
    }

}
