/*
 * Wraps one mutable, nullable uuid string.
 */
package com.jalvidor.livenote.premium

data class SMSInfo(var uuid: String?)
