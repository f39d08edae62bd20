package com.jalvidor.livenote

/**
 * Same identity mapping as HomeViewIdentity1: any Int comes back unchanged.
 */
private object HomeViewIdentity2 : (Int) -> Int {
    override fun invoke(value: Int) = value
}
