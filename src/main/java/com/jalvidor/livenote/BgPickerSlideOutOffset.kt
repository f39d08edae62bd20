package com.jalvidor.livenote

/**
 * Same identity mapping as BgPickerSlideInOffset: any Int comes back unchanged.
 */
private object BgPickerSlideOutOffset : (Int) -> Int {
    override fun invoke(value: Int) = value
}
