/*
 * Enumerates the states an SMS flow can be in, starting at None.
 */
package com.jalvidor.livenote.premium

enum class SMSState {
    None, Sending, Sended, Validating, FetchUserInfo
}
