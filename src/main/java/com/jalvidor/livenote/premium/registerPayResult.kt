/*
 * Holds whether the account is premium, false by default.
 */
package com.jalvidor.livenote.premium

data class registerPayResult(var premium: Boolean = false)
