package com.jalvidor.livenote

import com.jalvidor.livenote.premium.PremiumViewModel

/**
 * Singleton usable wherever a no-argument callback is expected.
 */
internal object ShowPremiumAction : () -> Unit {
    override fun invoke() {
        // Only sets the flag true; nothing here resets it.
        PremiumViewModel.showPremium.value = true
    }
}
