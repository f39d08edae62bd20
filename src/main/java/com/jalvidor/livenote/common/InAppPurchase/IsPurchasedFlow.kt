package com.jalvidor.livenote.common.InAppPurchase

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a flow of SKU states to whether the SKU is purchased and acknowledged.
 */
class IsPurchasedFlow(private val source: Flow<BillingDataSource.SkuState?>) :Flow<Boolean>{

    /**
     * Each upstream state becomes exactly one Boolean, collected in the caller's coroutine until
     * the source completes.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        val flow: IsPurchasedFlowCollector = IsPurchasedFlowCollector(collector)
        source.collect(flow)
    }
}
