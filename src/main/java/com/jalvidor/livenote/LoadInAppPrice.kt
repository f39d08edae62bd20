/*
 * Suspending wrapper that calls getInAppPrice and throws away whatever it returns.
 */
package com.jalvidor.livenote

import com.jalvidor.livenote.premium.getInAppPrice

private suspend fun loadInAppPrice() {
  getInAppPrice()
}
