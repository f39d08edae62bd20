package com.jalvidor.livenote.premium

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalvidor.livenote.agreePrivacy
import org.junit.rules.ExternalResource

/**
 * Runs before the activity starts: stores the privacy consent and
 * leaves the shared PremiumViewModel logged out, unpaid, with no price loaded and no sheet open.
 */
internal class PremiumSetup : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        agreePrivacy()
        PremiumViewModel.unbindPhoneNumber(context)
        PremiumViewModel.premiumPrice.value = null
        PremiumViewModel.showPremium.value = false
        PremiumViewModel.showBindPhoneDialog.value = false
        PremiumViewModel.showPaySelectorDialog.value = false
        PremiumViewModel.showGetOrderIndicator.value = false
    }
}
