/*
 * Callback taking a bind-phone scene and a checked flag; it ignores both.
 */
package com.jalvidor.livenote.premium

internal object PremiumPreviewCallback : (BindPhoneScene, Boolean) -> Unit {
    override fun invoke(scene: BindPhoneScene, checked: Boolean) {
        // do nothing
    }

}
