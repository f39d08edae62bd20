package com.jalvidor.livenote.common.InAppPurchase

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards `true` downstream when the received state is purchased and acknowledged.
 */
class IsPurchasedFlowCollector(private val collector: FlowCollector<Boolean>) :
    FlowCollector<BillingDataSource.SkuState?> {
   override suspend fun emit(value: BillingDataSource.SkuState?) {
        // Null and every other state map to false, so only acknowledged purchases read as true.
        val isPurchased: Boolean =
            value === BillingDataSource.SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
        collector.emit(isPurchased)
    }
}
