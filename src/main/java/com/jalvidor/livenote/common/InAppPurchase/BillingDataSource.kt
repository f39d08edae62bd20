package com.jalvidor.livenote.common.InAppPurchase

/**
 * Initial reconnect timer in milliseconds.
 */
private const val RECONNECT_TIMER_START_MILLISECONDS = 1_000L

/**
 * Maximum reconnect timer in milliseconds.
 */
private const val RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15 * 60 * 1_000L

/**
 * Four hours in milliseconds: 4 × 60 × 60 × 1,000 = 14,400,000.
 */
private const val SKU_DETAILS_REQUERY_TIME = 4 * 60 * 60 * 1_000L

/**
 * Google Play billing, which this flavor does not ship: MainActivity never creates one (its
 * billingDataSource stays null), so only the type is declared.
 */
class BillingDataSource
