/*
 * forcePay and activityUrl must be given; the other flags have defaults.
 */
package com.jalvidor.livenote.premium

data class Settings(var forcePay: Boolean, val activityUrl: String?, val forceFunctionPay: Boolean = false,
    var freeVerifyCode: Boolean = true, var oldSMSCode: Boolean = false)
