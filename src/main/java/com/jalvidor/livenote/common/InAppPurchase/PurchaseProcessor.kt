/*
 * Settles one purchase. The SKU loop sets the caller's shared isConsumable flag, which then picks
 * one of two paths: hand the purchase to source.consumePurchase, or acknowledge it through the
 * billing client. A successful acknowledgement marks each SKU purchased and acknowledged in
 * source, and the SKUs are then reported on source.newPurchaseFlow. Because the flag is a Ref, the
 * caller sees its final value.
 */
package com.jalvidor.livenote.common.InAppPurchase

import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.acknowledgePurchase
import kotlin.jvm.internal.Ref

/**
 * Consumes or acknowledges a single purchase and reports its SKUs.
 */
class PurchaseProcessor(
    private val purchase: Purchase,
    private val source: BillingDataSource,
    private var isConsumable: Ref.BooleanRef
) {

    suspend fun process() {
        for (sku in purchase.skus) {
            if (source.knownAutoConsumeSKUs.contains(sku)) {
                isConsumable.element = true
            } else {
                // A non-auto-consume SKU after a consumable one resets the flag to false and ends
                // the loop, so the purchase is acknowledged. For SKUs [A, B] where only A is
                // auto-consume, A sets true and B resets it.
                if (isConsumable.element) {
                    Log.e(
                        BillingDataSource.TAG,
                        "Purchase cannot contain a mixture of consumable" +
                                "and non-consumable items: ${purchase.skus}"
                    )
                    isConsumable.element = false
                    break
                }
            }
        }
        if (!isConsumable.element) {
            // Returning here also skips the newPurchaseFlow report below.
            if (purchase.isAcknowledged) {
                // Purchase has already been acknowledged.
                return
            }
            // Acknowledge the purchase
            val ackPurchaseResult = source.billingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            )

            // On failure no SKU state changes, but the SKUs are still reported.
            if (ackPurchaseResult.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.e(BillingDataSource.TAG, "Error acknowledging purchase: ${purchase.skus}")
            } else {
                // purchase acknowledged
                for (sku in purchase.skus) {
                    source.setSkuState(sku, BillingDataSource.SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED)
                }
            }
        } else {
            source.consumePurchase(purchase)
        }
        // Report the SKUs of the acknowledged or consumed purchase.
        source.newPurchaseFlow.tryEmit(purchase.skus)
    }
}
