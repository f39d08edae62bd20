/*
 * Holds a price, an optional target price and a premiumFree flag that defaults to false.
 */
package com.jalvidor.livenote.premium

data class InAppPrice(var price: Double, var targetPrice: Double?, var premiumFree: Boolean = false)
