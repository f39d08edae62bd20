/*
 * Holds a private function that returns its Int argument unchanged.
 */
package com.jalvidor.livenote

private val IdentityIntOne: (Int) -> Int = { it }
