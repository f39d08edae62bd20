/*
 * Pairs a uuid with a mutable premium flag that starts false.
 */
package com.jalvidor.livenote.premium

data class UserInfo(var uuid: String, var premium: Boolean = false)
