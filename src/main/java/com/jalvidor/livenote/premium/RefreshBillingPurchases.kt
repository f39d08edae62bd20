/*
 * Asks the main activity's billing data source, if there is one, to refresh purchases.
 */
package com.jalvidor.livenote.premium

import com.jalvidor.livenote.MainActivity

internal class RefreshBillingPurchases {
    suspend operator fun invoke() {
        val billingDataSource = MainActivity.activity.billingDataSource
        billingDataSource?.refreshPurchases()
    }
}
