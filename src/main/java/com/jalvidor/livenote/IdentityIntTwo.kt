/*
 * Holds a private function that returns any Int it receives unchanged.
 */
package com.jalvidor.livenote

private val IdentityIntTwo: (Int) -> Int = { it }
