/*
 * Returns its Int argument unchanged, as a single shared function object.
 */
package com.jalvidor.livenote

private object BgPickerSlideInOffset : (Int) -> Int {
    override fun invoke(value: Int) = value
}
