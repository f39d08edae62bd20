/*
 * A page-change callback that takes a page number and ignores it.
 */
package com.jalvidor.livenote.component

internal object PaperFlipViewPageListener : (Int) -> Unit {
    override fun invoke(page: Int) = Unit
}
