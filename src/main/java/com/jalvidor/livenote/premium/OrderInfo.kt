/*
 * A mutable holder for a single order info string.
 */
package com.jalvidor.livenote.premium

data class OrderInfo(var orderInfo: String)
