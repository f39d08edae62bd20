/*
 * Lists the two payment channels a purchase can be made through.
 */
package com.jalvidor.livenote.premium

enum class PayType {
    Alipay, Wxpay
}
