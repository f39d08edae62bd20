package com.jalvidor.livenote.premium

/**
 * Why the phone-binding dialog was opened: to pay, to restore a purchase, or only to bind.
 */
enum class BindPhoneScene {
    None, PayPremium, RestorePremium, BindPremium
}
