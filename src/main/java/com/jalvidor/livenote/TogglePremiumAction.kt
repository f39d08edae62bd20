/*
 * Flips the global premium visibility flag, so each invoke reverses the previous state.
 */
package com.jalvidor.livenote

import com.jalvidor.livenote.premium.PremiumViewModel

/**
 * 切换 [PremiumViewModel.showPremium]。
 */
class TogglePremiumAction : () -> Unit {
    override fun invoke() {
        PremiumViewModel.showPremium.value = !PremiumViewModel.showPremium.value
    }
}
